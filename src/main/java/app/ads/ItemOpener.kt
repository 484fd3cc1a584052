package app.ads

import android.content.Intent
import android.net.Uri
import flipboard.activities.FlipboardActivity
import flipboard.activities.ItemActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.FeedItem
import flipboard.service.Section

/** Opens items, and web pages of the app's own. */
object ItemOpener {
  /** Opens [item] on the item screen; [section] is where it was opened from. */
  fun open(activity: FlipboardActivity, item: FeedItem, navFrom: String, section: Section? = null) {
    activity.startActivity(ItemActivity.createIntent(activity, item, section, navFrom))
  }

  fun openItem(activity: FlipboardActivity, item: FeedItem, navFrom: String) = open(activity, item, navFrom)

  /** Opens the legal page [title] at [url] in the browser. */
  fun openLegalPage(activity: FlipboardActivity, title: String, url: String?, navFrom: String) {
    if (url == null) return
    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra(Intent.EXTRA_TITLE, title).putExtra("nav_from", navFrom))
  }

  /** Opens the home screen at its explore page, where the magazines to follow are. */
  fun open(activity: FlipboardActivity, navFrom: String) {
    activity.startActivity(HomeCarouselActivity.createIntent(activity, navFrom, HomeCarouselActivity.Destination.Explore(null)))
  }
}
