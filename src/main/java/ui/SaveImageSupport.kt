package ui

import flipboard.model.FeedItem

object SaveImageSupport {
  /** An item with an image can have it saved to the device. */
  fun canSaveImage(item: FeedItem): Boolean = item.image?.largestAvailableUrl != null
}
