/*
 * Builds the list item for an image card. The constructor defaults the image from the content
 * item, resolves the final size from the item, image and parent dimensions, and maps that size to
 * a view type. It also tells the wrapper whether the resolved size is FullPage.
 */
package app.cards

import app.model.ContentItem
import app.model.ItemLayout.Size
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem

class ImageItem(item: ContentItem<FeedItem>, size: Size, isInGroup: Boolean, parentWidth: Int, parentHeight: Int,
                val image: ValidImage? = item.image,
                resolvedSize: Size = SizeResolver.resolve(item, image, size, parentWidth, parentHeight))
    : ItemWrapper<ContentItem<FeedItem>>(SizeMapper.viewTypeFor(resolvedSize), item, isInGroup, resolvedSize == Size.FullPage) {

    val title: String? = item.title
    val link: ValidSectionLink? = item.sectionLink
    val url: String? = item.url
    val subtitle: String? = item.subtitle

    companion object SizeMapper {

        /**
         * Small, Medium and Large share one image view type, and FullPage has its own; any other
         * size throws.
         */
        fun viewTypeFor(size: Size): ItemType.Registry.ViewType = when (size) {
            Size.Small, Size.Medium, Size.Large -> ItemType.Registry.ViewType.ITEM_IMAGE
            Size.FullPage -> ItemType.Registry.ViewType.ITEM_IMAGE_FULL_PAGE
            else -> error("Undefined size not handled!")
        }
    }

}
