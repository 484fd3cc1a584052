package app.cards

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.feed.FeedItemWrapper
import app.model.ContentItem
import app.model.ItemLayout.Size
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem
import flipboard.service.FLAdManager
import flipboard.service.Section

/**
 * One entry of a feed's list: its [viewType], whether it fills the page, whether it sits in a group
 * of items, whether it is an ad, and the [feedItem] it shows (none for headers and ads).
 */
open class BaseListItem(
  val viewType: ItemType.Registry.ViewType,
  val isFullPage: Boolean,
  val isInGroup: Boolean,
  val isAd: Boolean,
  val feedItem: FeedItem?,
)

/** The view of one list entry. */
abstract class BaseItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
  abstract fun bind(packageItem: BaseListItem, section: Section)
}

/** A holder told when the list stops scrolling. */
interface ScrollIdleListener {
  fun onScrollIdle()
}

/** An ad placed in the feed; [drift] is how many items after its wanted position it went. */
open class BaseAdItem<T : FLAdManager.AdHolder>(viewType: ItemType.Registry.ViewType, val item: T) :
  BaseListItem(viewType, false, false, true, null) {
  private var drift: Int = 0

  fun getAdHolder(): T = item

  fun getDrift(): Int = drift

  fun setDrift(drift: Int) {
    this.drift = drift
  }
}

/** An entry showing the picture of [content]. */
open class BaseImageItem<T : FeedItemWrapper<FeedItem>>(viewType: ItemType.Registry.ViewType, val content: T, isInGroup: Boolean, isFullPage: Boolean) :
  BaseListItem(viewType, isFullPage, isInGroup, false, content.feedItem)

/** An entry standing for one item of the feed. */
open class ItemWrapper<T : FeedItemWrapper<FeedItem>>(viewType: ItemType.Registry.ViewType, val item: T, isInGroup: Boolean, isFullPage: Boolean) :
  BaseImageItem<T>(viewType, item, isInGroup, isFullPage)

/** The header of the today feed: a greeting and the feed's [description]. */
class SectionHeaderItem(val description: String?) : BaseListItem(ItemType.Registry.ViewType.FEED_HEADER_TODAY, false, false, false, null)

/** The header of a magazine or profile: its title, description, picture and author. */
class PackageHeaderItem(
  val title: CharSequence?,
  val description: String?,
  val image: ValidImage?,
  val isVerified: Boolean,
  val authorSectionLink: ValidSectionLink?,
  val showFollowButton: Boolean,
) : BaseListItem(ItemType.Registry.ViewType.PACKAGE_HEADER, false, false, false, null)

/** A group of items shown together, and a row of items that scrolls sideways. */
open class PackageItem(viewType: ItemType.Registry.ViewType, feedItem: FeedItem?) : BaseListItem(viewType, false, false, false, feedItem)

open class CarouselItem(viewType: ItemType.Registry.ViewType, feedItem: FeedItem?) : BaseListItem(viewType, false, false, false, feedItem)

/** The end of the feed. */
class FooterItem : BaseListItem(ItemType.Registry.ViewType.FOOTER, false, false, false, null)

/** Picks the size a picture is drawn at. */
object SizeResolver {
  /**
   * A picture taller than wide fills the page; any other keeps the [size] asked for. [parentWidth]
   * and [parentHeight] are the page's.
   */
  fun resolve(item: ContentItem<FeedItem>, image: ValidImage?, size: Size, parentWidth: Int, parentHeight: Int): Size {
    val picture = item.content.image
    return if (picture != null && picture.original_height > picture.original_width) Size.FullPage else size
  }
}
