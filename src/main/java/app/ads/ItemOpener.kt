package app.ads

import flipboard.activities.FlipboardActivity
import flipboard.gui.board.HomeCarouselActivity

/** Opens what the user picked. */
object ItemOpener {
  /** Opens the home screen at its explore page, where the magazines to follow are. */
  fun open(activity: FlipboardActivity, navFrom: String) {
    activity.startActivity(HomeCarouselActivity.createIntent(activity, navFrom, HomeCarouselActivity.Destination.Explore(null)))
  }
}
