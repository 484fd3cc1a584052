package flipboard.model

/** An item that can be shown in a feed: it has an id. */
class ValidItem(private val item: FeedItem) {
  fun getId(): String = item.id

  fun getItem(): Any = item
}

/** This item as one a feed can show, or null when it has no id. */
fun FeedItem.toValidItem(): ValidItem? = if (id != null) ValidItem(this) else null
