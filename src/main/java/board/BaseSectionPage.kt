package board

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.cards.BaseAdItem
import app.cards.BaseListItem
import flipboard.gui.section.SectionAdapter
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.service.SectionUpdater
import helpers.SectionModel
import io.reactivex.rxjava3.disposables.Disposable

/**
 * A page showing one section's feed. Its host (a carousel or a screen of one section) calls
 * [onCreate] once the page is built, [setActive] as the page comes into view or leaves it, and
 * [onDestroy] when it is dropped.
 */
abstract class BaseSectionPage(val section: Section, val model: SectionModel, val navFrom: String) {
  /** Whether the page is the one in view. */
  var isActive: Boolean = false
    private set

  /** Streams the page listens to while it lives. */
  protected val subscriptions = mutableListOf<Disposable>()

  /** The context the page's views live in. */
  val pageContext: Context get() = getRootViewOverride().context

  abstract fun getRootViewOverride(): View

  abstract fun getLayoutManagerOverride(): LinearLayoutManager

  abstract fun getRecyclerViewOverride(): RecyclerView

  abstract fun getSectionAdapterOverride(): SectionAdapter

  /** The items the page shows. */
  abstract fun getFeedItems(): List<FeedItem>

  /** Hands the page's current items to the section's tracker again. */
  abstract fun refreshAdapterItemsOverride()

  open fun onCreate(savedState: Bundle?) {
    model.getSectionAdapters()[section] = getSectionAdapterOverride()
    savedState?.getString(STATE_ITEM_ID)?.let { model.getSavedPositions()[section] = it }
  }

  open fun onDestroy() {
    subscriptions.forEach { it.dispose() }
    subscriptions.clear()
  }

  /** Called when the page comes into view. */
  open fun onPageActivated() {
    getSectionAdapterOverride().trackView(section, navFrom)
  }

  open fun onActiveChanged(active: Boolean, fromActivityLifecycle: Boolean) = Unit

  /** The page comes into view ([active]) or leaves it; [fromActivityLifecycle] when its screen starts or stops. */
  fun setActive(active: Boolean, fromActivityLifecycle: Boolean) {
    if (active == isActive) return
    isActive = active
    onActiveChanged(active, fromActivityLifecycle)
    if (active) onPageActivated()
  }

  /** Loads the section afresh from the server. */
  fun refresh() {
    getRecyclerViewOverride().scrollToPosition(0)
    SectionUpdater.update(section, true, true)
  }

  /** Whether the page shows the top of its feed. */
  fun isInInitialState(): Boolean = getLayoutManagerOverride().findFirstVisibleItemPosition() <= 0

  fun resetToInitialState() = scrollToTop(false)

  fun scrollToTop(smooth: Boolean) {
    if (smooth) getRecyclerViewOverride().smoothScrollToPosition(0) else getRecyclerViewOverride().scrollToPosition(0)
  }

  /** The page's state for a later [onCreate]: the item it was scrolled to. */
  fun saveState(): Bundle = Bundle().apply { putString(STATE_ITEM_ID, model.getSavedPositions()[section]) }

  /** The feed items of [items] (headers and ads have none). */
  fun toFeedItems(items: List<BaseListItem>): List<FeedItem> = items.mapNotNull { it.feedItem }

  /** How many pages [items] fill: each item but the ads is one. */
  fun pageCount(items: List<BaseListItem>): Int = items.count { it !is BaseAdItem<*> }

  companion object {
    private const val STATE_ITEM_ID = "saved_item_id"
  }
}
