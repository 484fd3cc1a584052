/*
 * Binds an image card view. The factory picks the normal or full-page layout from the view type
 * and builds the holder, whose presenters and click listeners are set up once. Each bind then
 * swaps in the current item and refreshes the attribution, caption, image, title and subtitle.
 */
package app.cards

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ads.ActionHandler
import ui.bindText
import app.util.extractHost
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.service.Section
import flipboard.util.ImageLoader

class ImageItemHolder private constructor(section: Section, itemView: View, isFullPage: Boolean, private val actionHandler: ActionHandler) :
        BaseItemHolder(itemView) {

    private val attributionContainer = itemView.findViewById<View>(R.id.package_item_image_attribution_container)
    private val imageView = itemView.findViewById<FLMediaView>(R.id.package_item_image_image)
    private val titleView = itemView.findViewById<TextView>(R.id.package_item_image_title)
    private val subtitleView = itemView.findViewById<TextView>(R.id.package_item_image_subtitle)

    /**
     * Set by bind and read by both click listeners, so a click before the first bind throws an
     * uninitialized-property error.
     */
    private lateinit var imageItem: ImageItem

    private val mediaPresenter = PackageActionBar(itemView, actionHandler, true, isFullPage)
    private val captionPresenter = CaptionPresenter(section, attributionContainer, actionHandler, isFullPage)

    init {
        itemView.setOnClickListener {
            actionHandler.onItemClick(imageItem.item, itemView, "layout")
        }
        subtitleView.setOnClickListener {
            // A tap on the subtitle does nothing when the item has no section link.
            imageItem.link?.let {
                actionHandler.openSectionLink(it)
            }
        }
    }

    override fun bind(packageItem: BaseListItem, section: Section) {
        imageItem = packageItem as ImageItem
        mediaPresenter.bindFlipAttribution(imageItem)

        val feedItem = imageItem.item.content
        // Only grouped items can be artifacts, and then only when the content type is not
        // "activity". For example, a grouped item of type "status" gives true, while an ungrouped
        // one always gives false.
        val isArtifact: Boolean = if (!imageItem.isInGroup) false else imageItem.item.type != "activity"
        captionPresenter.bind(feedItem, isArtifact)

        // Reset before loading because bind can run again on the same view for another item. The
        // image view is hidden when the item has no image.
        this.imageView.clear()
        imageView.visibility = if (imageItem.image == null) View.GONE else View.VISIBLE
        ImageLoader.with(itemView.context)
                .load(imageItem.image)
                .into(imageView)
        titleView.bindText(imageItem.title)

        // Falls back to the subtitle when there is no url or no host can be taken from it.
        val subtitle = imageItem.url?.extractHost() ?: imageItem.subtitle
        subtitleView.bindText(subtitle)
    }

    companion object Factory {

        /**
         * Throws IllegalArgumentException for any view type other than the two image types. The
         * full-page flag passed to the holder comes from the same view type.
         */
        fun create(section: Section, viewType: ItemType.Registry.ViewType, parent: ViewGroup, actionHandler: ActionHandler): ImageItemHolder {
            val layoutResId = when (viewType) {
                ItemType.Registry.ViewType.ITEM_IMAGE -> R.layout.package_item_image
                ItemType.Registry.ViewType.ITEM_IMAGE_FULL_PAGE -> R.layout.package_item_image_full_page
                else -> throw IllegalArgumentException("View type ($viewType) is not supported by ${ImageItemHolder::class.java.simpleName}!")
            }
            val view = LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)
            return ImageItemHolder(section, view, viewType == ItemType.Registry.ViewType.ITEM_IMAGE_FULL_PAGE, actionHandler)
        }
    }

}
