package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardApp
import flipboard.service.Section
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import theme.ThemeUtils

/** The user's actions on another person: mute, block, report. */
object UserActions {
  /** Mutes the person [profileSectionLink] names: their items leave the user's feeds. */
  fun muteUser(activity: FlipboardActivity, profileSectionLink: FeedSectionLink) {
    FlipboardApp.getInstance().getFeedService().muteAuthor(profileSectionLink)
  }

  /** Blocks the person whose profile [section] is, or unblocks them when blocked. */
  fun toggleBlock(section: Section, activity: FlipboardActivity) {
    val api = FlipboardApp.getInstance().getApiClient().api()
    val ids = listOf(section.userId)
    val block = !section.isBlocked
    (if (block) api.blockUsers(ids, section.service ?: "flipboard") else api.unblockUsers(ids, section.service ?: "flipboard"))
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({ if (it.success) section.isBlocked = block else ThemeUtils.showToast(activity, R.string.something_wrong_error_message) },
        { ThemeUtils.showToast(activity, R.string.something_wrong_error_message) })
  }

  object Flagging {
    /** Reports the person [userId] ([authorUsername]) met in [section]. */
    fun flag(activity: FlipboardActivity, userId: String, authorUsername: String?, section: Section) {
      FlipboardApp.getInstance().getApiClient().api().reportUser(userId, section.sectionId)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ ThemeUtils.showToast(activity, R.string.thank_you_feedback) }, { ThemeUtils.showToast(activity, R.string.something_wrong_error_message) })
    }
  }
}
