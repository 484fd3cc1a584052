/*
 * Keeps the feed's list as one mutable list of entries behind a RecyclerView adapter. Each entry's
 * view type is the ordinal of its enum value, and that ordinal picks the holder that draws it. A
 * header that depends on the section goes in first, feed items are added before the footer once it
 * shows, and ads are put in near the position they asked for. Muted sources' cards are set aside
 * with their old positions and put back when unmuted. Every method that changes the list also
 * sends the matching notify call, so the views stay in step with it.
 */
package app.cards

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads.ActionHandler
import app.model.ContentItem
import app.model.ItemLayout.Size
import board.BrandSafetyTargetingKeys
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FloatingViewCoordinator
import flipboard.gui.section.SectionAdapter
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.toValidImage
import flipboard.model.toValidItem
import flipboard.model.toValidSectionLink
import flipboard.service.AdManager
import flipboard.service.FLAdManager
import flipboard.service.FlipboardApp
import flipboard.service.Section
import flipboard.space.SubsectionBar

/**
 * The feed's list: a header that suits the section (the today greeting, a topic's title and
 * subsections, a magazine's or profile's author), a card for each item (a status card for a
 * text-only status post), the ads placed among them and a footer at the end of the feed.
 */
class ItemType(
  private val activity: FlipboardActivity,
  private val layoutManager: LinearLayoutManager,
  private val adManager: AdManager,
  private val section: Section,
  private val parentSection: Section?,
  private val subsections: List<ValidSectionLink>?,
  private val subsectionsBarState: SubsectionBar.State?,
  private val flipHelper: ActionHandler,
  private val adLayoutHelper: AdLayoutHelper,
  private val nglFeedConfig: Any?,
  private val isInHomeCarousel: Boolean,
  private val contentPadding: Rect,
  private val pageHeight: Int,
  private val sectionAdapter: SectionAdapter,
) : RecyclerView.Adapter<BaseItemHolder>() {

  /**
   * The ordinals of these values are the view type numbers RecyclerView receives. getItemViewType,
   * onCreateViewHolder and isFullPageType all go through ordinal, so they stay in agreement if the
   * order changes.
   */
  class Registry {
    enum class ViewType { ITEM_IMAGE, ITEM_IMAGE_FULL_PAGE, ITEM_STATUS, FEED_HEADER_TOPIC, FEED_HEADER_TODAY, PACKAGE_HEADER, FOOTER, AD_VAST, AD_NATIVE, AD_MRAID, AD_BANNER, AD_NONE }
  }

  /**
   * Position 0 holds the header when addHeader made one. A footer, once shown, stays last, because
   * addItem inserts in front of it.
   */
  private val items = mutableListOf<BaseListItem>()

  /** The cards of muted sources, with where they stood. */
  private val mutedItems = mutableListOf<IndexedValue<BaseListItem>>()

  init {
    // Added before any item, so the header always sits at position 0; getHeaderHeight relies on
    // that.
    addHeader()
  }

  override fun getItemCount(): Int = items.size

  override fun getItemViewType(position: Int): Int = items[position].viewType.ordinal

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseItemHolder =
    when (val type = Registry.ViewType.values()[viewType]) {
      // Both picture types share one factory, which is given the type so it can build the
      // full-page variant.
      Registry.ViewType.ITEM_IMAGE, Registry.ViewType.ITEM_IMAGE_FULL_PAGE -> ImageItemHolder.create(section, type, parent, flipHelper)
      Registry.ViewType.ITEM_STATUS -> StatusItemHolder(parent, flipHelper)
      Registry.ViewType.FEED_HEADER_TOPIC -> TopicHeaderHolder(parent, subsectionsBarState, flipHelper)
      Registry.ViewType.FEED_HEADER_TODAY -> TodayTabHeaderHolder(parent)
      Registry.ViewType.PACKAGE_HEADER -> PackageHeaderViewHolder(parent, flipHelper)
      Registry.ViewType.FOOTER -> FooterHolder(parent)
      Registry.ViewType.AD_VAST -> PersistentVideoAdHolder.create(parent, adManager, section)
      Registry.ViewType.AD_NATIVE -> NativeAdHolder(parent)
      Registry.ViewType.AD_MRAID -> MraidAdHolder(parent)
      Registry.ViewType.AD_BANNER -> BannerAdHolder(parent)
      Registry.ViewType.AD_NONE -> NoAdHolder(parent)
      else -> throw IllegalArgumentException("No holder for view type $type")
    }

  override fun onBindViewHolder(holder: BaseItemHolder, position: Int) = holder.bind(items[position], section)

  /** Spacing around the cards; full-page cards take the whole page. */
  fun getItemDecoration(): RecyclerView.ItemDecoration = object : RecyclerView.ItemDecoration() {
    // Runs for every child on each layout pass, so it must cope with positions that are no longer
    // valid.
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
      val position = parent.getChildAdapterPosition(view)
      // NO_POSITION comes for a view being removed, and the size check guards a position the list
      // no longer has. Full-page cards get no offsets at all.
      if (position != RecyclerView.NO_POSITION && position < items.size && !items[position].isFullPage) {
        // No top offset: each card's bottom padding is what separates it from the next card.
        outRect.set(contentPadding.left, 0, contentPadding.right, contentPadding.bottom)
      }
    }
  }

  /**
   * Hands out the live list, so later changes show through it; getCurrentItems returns a copy
   * instead.
   */
  fun getItems(): List<BaseListItem> = items

  fun getCurrentItems(): List<BaseListItem> = items.toList()

  /** The card of [item]: a status card for a text-only status post, else a card with the item's picture, if it has one. */
  private fun toListItem(item: ValidItem): BaseListItem {
    val feedItem = item.getItem() as FeedItem
    // Only a status post that has no picture becomes a status card. A status post with a picture
    // gets an image card like any other item.
    if (feedItem.isStatus && feedItem.image == null) return StatusItem(feedItem)
    // Cards are asked for at medium size, outside any group, and are told the screen width and
    // page height.
    return ImageItem(ContentItem.of(feedItem), Size.Medium, false, activity.resources.displayMetrics.widthPixels, pageHeight)
  }

  fun addItem(item: ValidItem) {
    val listItem = toListItem(item)
    val footer = items.lastOrNull() as? FooterItem
    // Example: with [header, a, b, footer], the size is 4 and the footer is found, so the index is
    // 3 and the new card lands before the footer.
    val index = if (footer != null) items.size - 1 else items.size
    items.add(index, listItem)
    notifyItemInserted(index)
  }

  fun insertItem(item: ValidItem, index: Int) {
    val listItem = toListItem(item)
    // An index past the end appends, even after a footer.
    val at = index.coerceAtMost(items.size)
    items.add(at, listItem)
    notifyItemInserted(at)
  }

  fun replaceItem(oldItem: FeedItem, newItem: FeedItem) {
    // Matches by item id. Only the first match is replaced, and nothing changes when there is no
    // match or the new item gives no ValidItem.
    val index = items.indexOfFirst { it.feedItem?.id == oldItem.id }
    val listItem = newItem.toValidItem()?.let(::toListItem)
    if (index >= 0 && listItem != null) {
      items[index] = listItem
      notifyItemChanged(index)
    }
  }

  fun removeItem(item: FeedItem) {
    val index = items.indexOfFirst { it.feedItem?.id == item.id }
    if (index >= 0) {
      items.removeAt(index)
      notifyItemRemoved(index)
    }
  }

  /** Drops the items of the sources the user muted, and puts back where they stood those of sources unmuted since. */
  fun refreshItems() {
    val muted = FlipboardApp.getInstance().getFeedService().mutedDomains
    // Restores in rising order of old index, so each card goes back at its old place relative to
    // the ones already restored; the index is capped at the current size.
    mutedItems.filter { it.value.feedItem?.sourceDomain !in muted }.sortedBy { it.index }.forEach {
      mutedItems.remove(it)
      items.add(it.index.coerceAtMost(items.size), it.value)
    }
    // Removes in falling index order, so each removal leaves the lower indices still to be removed
    // valid. Example: [h, a, b, c] with a and c muted removes index 3, then index 1, leaving [h,
    // b]. When both are unmuted later, a goes back at 1 and c at 3.
    items.withIndex().filter { it.value.feedItem?.sourceDomain in muted }.reversed().forEach {
      mutedItems.add(it)
      items.removeAt(it.index)
    }
    // Entries moved in both directions, so a full refresh is sent instead of single notifications.
    notifyDataSetChanged()
  }

  /** Empties the list down to its header. */
  fun clear() {
    items.clear()
    // Muted cards are dropped as well, so an unmute after clear restores nothing.
    mutedItems.clear()
    addHeader()
    notifyDataSetChanged()
  }

  fun showFooter() {
    // The check keeps the list to a single footer however often this is called.
    if (items.lastOrNull() !is FooterItem) {
      items.add(FooterItem())
      notifyItemInserted(items.size - 1)
    }
  }

  fun indexOfItem(id: String): Int = items.indexOfFirst { it.feedItem?.id == id }

  /** The first item in view, or null when no item with an id is. */
  fun getFirstVisibleItem(): ValidItem? =
    items.getOrNull(layoutManager.findFirstVisibleItemPosition())?.feedItem?.toValidItem()

  /** The entries up to [distance] places from the first one in view. */
  fun getItemsNear(distance: Int): List<BaseListItem> {
    if (items.isEmpty()) return emptyList()
    // findFirstVisibleItemPosition gives -1 when nothing is laid out, which is read as 0.
    val first = layoutManager.findFirstVisibleItemPosition().coerceAtLeast(0)
    // Example: with the first visible entry at 5 and distance 2, this takes subList(3, 8), capped
    // at the list size; the result is a copy.
    return items.subList((first - distance).coerceAtLeast(0), (first + distance + 1).coerceAtMost(items.size)).toList()
  }

  fun getHeaderHeight(): Int =
    if (items.firstOrNull()?.feedItem == null) layoutManager.findViewByPosition(0)?.height ?: 0 else 0

  /** Puts the ad of [adHolder] at its wanted position, not before [currentIndex]; then [onPlaced] runs. */
  fun placeAd(adHolder: FLAdManager.AdHolder, pageContext: Any, currentIndex: Int, floatingViewCoordinator: FloatingViewCoordinator, onPlaced: () -> Unit) {
    // Never before the entry after currentIndex and never past the end. Example: an ad asking for
    // 4 with currentIndex 6 lands at 7 with a drift of 3. Asking for 10 with 8 entries lands at 8
    // with a drift of -2.
    val index = maxOf(adHolder.ad.position, currentIndex + 1).coerceAtMost(items.size)
    items.add(index, adItemOf(adHolder).apply { setDrift(index - adHolder.ad.position) })
    notifyItemInserted(index)
    onPlaced()
  }

  fun removeExpiredAds(expired: List<FLAdManager.AdHolder>) {
    // A refresh is sent only if at least one ad was actually removed.
    if (items.removeAll { it is BaseAdItem<*> && it.getAdHolder() in expired }) notifyDataSetChanged()
  }

  fun getNeighboringUrls(index: Int): List<String> =
    items.subList((index - 2).coerceIn(0, items.size), (index + 3).coerceIn(0, items.size)).mapNotNull { it.feedItem?.sourceURL }

  fun getBrandSafetyKeys(index: Int): BrandSafetyTargetingKeys = BrandSafetyTargetingKeys(getNeighboringUrls(index))

  private fun addHeader() {
    // Checked in order: the today feed, then topics and subsections, then magazines and profiles.
    // Any other section gets no header.
    val header = when {
      section.feedType == "today" -> SectionHeaderItem(section.sectionInfo.description)
      section.isTopic || parentSection != null -> TopicHeaderItem(parentSection, subsections)
      section.isMagazine || section.isProfile -> PackageHeaderItem(
        section.title,
        section.sectionInfo.description,
        section.meta.authorImage?.toValidImage(),
        false,
        section.meta.profileSectionLink?.toValidSectionLink(),
        !section.isMine,
      )
      else -> null
    }
    header?.let { items.add(it) }
  }

  /** The end of the feed. */
  private class FooterHolder(parent: ViewGroup) : BaseItemHolder(TextView(parent.context).apply {
    setText(R.string.end_of_feed)
    setPadding(48, 48, 48, 48)
  }) {
    // Static text, so there is nothing to bind.
    override fun bind(packageItem: BaseListItem, section: Section) = Unit
  }

  companion object {
    /**
     * Compares the RecyclerView view type number with the full-page ordinal.
     */
    fun isFullPageType(viewType: Int): Boolean = viewType == Registry.ViewType.ITEM_IMAGE_FULL_PAGE.ordinal
  }
}
