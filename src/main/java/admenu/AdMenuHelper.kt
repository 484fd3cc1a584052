package admenu

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.ItemActionMenu
import flipboard.model.FeedItem
import flipboard.service.Section

/** The overflow menu of ads in a feed. */
object AdMenuHelper {
  fun isMenuEnabled(): Boolean = true

  /** The item menu of the ad [item] (reporting, less like this), without liking, flipping or sharing. */
  fun showMenu(activity: FlipboardActivity, section: Section?, item: FeedItem?, anchor: View) {
    if (section == null || item == null) return
    ItemActionMenu.showItemOverflow(activity, anchor, item, section, false, false, false, false, false)
  }
}
