/*
 * Completes a pin or unpin request. On success it flips the item's local pinned flag, tells the
 * section which item is now pinned or that it was unpinned, and shows the matching toast. On
 * failure it only shows an error toast and leaves the flag unchanged.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.FeedService
import flipboard.service.Section
import theme.ThemeUtils

class PinToggleCallback(private val item: FeedItem, private val section: Section, private val activity: FlipboardActivity) : FeedService.FeedEventListener {

    override fun onSuccess() {
        item.apply {
            pinned = !pinned
        }
        if (item.pinned) {
            section.onItemPinned(item.id)
        } else {
            section.onItemUnpinned()
        }
        val toastMessage = if (item.pinned) {
            R.string.item_pin_message_success
        } else {
            R.string.item_unpin_message_success
        }
        ThemeUtils.showToast(activity, toastMessage)
    }

    override fun onFailure() {
        ThemeUtils.showToast(activity, R.string.something_wrong_error_message)
    }
}
