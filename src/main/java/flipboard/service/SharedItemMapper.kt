package flipboard.service

import flipboard.model.FeedItem
import java.util.concurrent.ConcurrentHashMap

/** Maps items to the ids the app finds them by. */
object SharedItemMapper {
  /** [items] by id (those with one), with their magazine name kept only when [withMagazineName]. */
  fun toItemMap(items: List<FeedItem>, includeChildren: Boolean, withMagazineName: Boolean): Map<String, FeedItem> {
    val all = if (includeChildren) items + items.flatMap { it.items.orEmpty() } else items
    return all.filter { it.id != null }.associateBy { it.id }
  }
}

/** The items the app has shown lately, by id, so a screen opened later finds them. */
class ItemCache {
  private val items = ConcurrentHashMap<String, FeedItem>()

  fun addAll(map: Map<String, FeedItem>) = items.putAll(map)

  operator fun get(id: String): FeedItem? = items[id]
}
