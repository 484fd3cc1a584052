/*
 * Shows a short toast naming the section an item was flipped into, found among the current user's
 * sections.
 */
package flipboard.service

import android.widget.Toast
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem

/** Tells the user an item was flipped into the section shown. */
object FlipEventHandler {
  fun onItemFlipped(activity: FlipboardActivity, sourceId: String?, sectionId: String, item: FeedItem, isInHomeCarousel: Boolean) {
    val section = FlipboardApp.getInstance().currentUser().findSection(sectionId)
    // When the section id isn't found, the item's title names it instead, empty if null.
    Toast.makeText(activity, activity.getString(R.string.flipped_into_format, section?.title ?: item.title.orEmpty()), Toast.LENGTH_SHORT).show()
  }
}
