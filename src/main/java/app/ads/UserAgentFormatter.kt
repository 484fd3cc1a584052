package app.ads

import android.view.View
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.Section
import java.util.Locale

/** Helpers of the item menus: feedback banners, and what an item and its service offer. */
object UserAgentFormatter {
  /** Notes that the ad code reached [callSite], in the crash reports' trail. */
  fun record(callSite: String) = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(callSite)

  /** Shows the message [messageRes] in a banner at the bottom of [view]; [action] is not used. */
  fun showBanner(view: View, activity: FlipboardActivity, messageRes: Int, action: Any?) {
    Snackbar.make(view, activity.getString(messageRes), Snackbar.LENGTH_LONG).show()
  }

  /** The link to the magazine or group [section] that holds [item]; null in other sections. */
  fun findItemSectionLink(section: Section, item: FeedItem): FeedSectionLink? =
    if (!section.isMagazine && !section.isGroup) null
    else FeedSectionLink().apply {
      remoteid = section.sectionId
      title = section.title
      feedType = section.feedType
    }

  fun getCommentIconRes(service: ConfigService): Int = R.drawable.ic_blnc_comment

  fun getLikeIconRes(service: ConfigService, liked: Boolean): Int = if (liked) R.drawable.ic_blnc_heart_filled else R.drawable.ic_blnc_heart

  /** The languages the app's texts are written in. */
  private val supportedLanguages = setOf("en")

  /** Whether the device's language is one the app's texts are written in. */
  fun isLocaleSupported(): Boolean = Locale.getDefault().language in supportedLanguages
}
