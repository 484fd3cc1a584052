package app.model

import app.feed.FeedItemWrapper
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem
import flipboard.model.toValidImage
import flipboard.model.toValidSectionLink

/** A feed item as a card shows it, with its picture if it has one. */
class ContentItem<T : FeedItem>(val content: T, val image: ValidImage?) : FeedItemWrapper<FeedItem> {
  override val feedItem: FeedItem get() = content
  override val dateCreated: Long? get() = content.dateCreated
  val title: String? get() = content.title
  val sectionLink: ValidSectionLink? get() = content.section?.toValidSectionLink()
  val url: String? get() = content.sourceURL
  val subtitle: String? get() = content.section?.title
  val type: String get() = content.type ?: "post"

  companion object {
    fun of(item: FeedItem): ContentItem<FeedItem> = ContentItem(item, item.image?.toValidImage())
  }
}

/** How big a card is drawn. */
object ItemLayout {
  enum class Size { Small, Medium, Large, FullPage, Undefined }
}
