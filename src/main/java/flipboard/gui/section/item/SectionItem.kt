package flipboard.gui.section.item

import android.view.View
import flipboard.model.FeedItem
import flipboard.service.Section

/** A view that shows one item of a section's feed. */
interface SectionItem {
  val view: View
  val item: FeedItem

  fun bindItem(parentSection: Section?, section: Section?, item: FeedItem?)

  /** The page holding the view became the shown one (or stopped being it). */
  fun onActiveChanged(active: Boolean): Boolean

  fun isSwipeable(): Boolean

  fun isOffsetAllowed(offset: Int): Boolean
}
