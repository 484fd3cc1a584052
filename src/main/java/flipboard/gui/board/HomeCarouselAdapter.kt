package flipboard.gui.board

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.cards.SectionPageView
import board.BaseSectionPage
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.HomeCarouselViewPager
import flipboard.model.FeedItem
import flipboard.model.TopicInfo
import flipboard.service.Section
import helpers.SectionModel

/**
 * The home carousel's pages: one [SectionPageView] per section of the user's home, then the
 * create-board page ([BoardsRecyclerView]). Each section page is the presenter of its page; the
 * current one tells [onScroll] how far it is scrolled (in title bar heights) and [onPagerInFront]
 * whether its content covers the title bar.
 */
class HomeCarouselAdapter(
  private val activity: FlipboardActivity,
  model: HomeCarouselActivity.HomeCarouselModel,
  private val viewPager: HomeCarouselViewPager,
  private val titleSlider: SlidingTitleLayout,
  private val onScroll: (Float) -> Unit,
  private val onCreateBoard: (TopicInfo) -> Unit,
  private val onPagerInFront: (Boolean) -> Unit,
) : PagerAdapter() {
  private val sectionModel = SectionModel("home_carousel")
  private var sections: List<Section> = emptyList()
  private val pages = mutableListOf<BaseSectionPage>()
  private var createBoardPage: BoardsRecyclerView? = null
  private var createBoardPagePosition = -1
  private var pendingState: Pair<Int, Bundle>? = null
  private var isActive = false
  private var isResetting = false
  private val titleBarHeight = activity.resources.getDimensionPixelSize(R.dimen.home_carousel_title_bar_height)

  init {
    viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
      override fun onPageSelected(position: Int) {
        titleSlider.select(position)
        reportScroll(getPresenter(position)?.getRecyclerViewOverride())
      }
    })
  }

  /** The saved state of one page, by its position, given to that page when it is made. */
  fun restorePresenterState(state: Pair<Int, Bundle>?) {
    pendingState = state
  }

  fun setSections(sections: List<Section>) {
    this.sections = sections
    titleSlider.setTitles((0 until count).map { getPageTitle(it) }) { viewPager.currentItem = it }
    notifyDataSetChanged()
    titleSlider.select(viewPager.currentItem)
  }

  /** Makes every page anew (the user changed). */
  fun reset() {
    isResetting = true
    notifyDataSetChanged()
    isResetting = false
  }

  /** Starts ([active]) or stops the current page as the carousel comes into view or leaves it. */
  fun setActive(active: Boolean) {
    isActive = active
    getPresenter(getCurrentPosition())?.setActive(active, true)
  }

  fun getCurrentPosition(): Int = viewPager.currentItem

  fun getCreateBoardPosition(): Int = sections.size

  fun getCreateBoardPage(): BoardsRecyclerView? = createBoardPage

  fun getSection(position: Int): Section? = sections.getOrNull(position)

  /** The id of the section at [position]; the create-board page's is "create_board". */
  fun getSectionId(position: Int): String = getSection(position)?.remoteId ?: "create_board"

  /** The page of the section at [position], once it is made. */
  fun getPresenter(position: Int): BaseSectionPage? = getSection(position)?.let { section -> pages.find { it.section.remoteId == section.remoteId } }

  /** The items the current page shows. */
  fun getFeedItems(): List<FeedItem> = getPresenter(getCurrentPosition())?.getFeedItems() ?: emptyList()

  /** The position of the section [sectionId]; when it is not here, -2 ([markMissing]) or -1. */
  fun indexOfSection(sectionId: String, markMissing: Boolean = true): Int {
    val index = sections.indexOfFirst { it.remoteId == sectionId }
    return if (index >= 0) index else if (markMissing) -2 else -1
  }

  override fun getCount(): Int = sections.size + 1

  override fun getPageTitle(position: Int): CharSequence =
    getSection(position)?.title ?: activity.getString(R.string.create_board)

  override fun instantiateItem(container: ViewGroup, position: Int): Any {
    if (position == getCreateBoardPosition()) {
      val page = BoardsRecyclerView(activity, onCreateBoard)
      createBoardPage = page
      createBoardPagePosition = position
      page.refreshTopics()
      container.addView(page)
      return page
    }
    val page = SectionPageView(activity, sectionModel, sections[position], "home_carousel", false, true)
    val state = pendingState?.takeIf { it.first == position }?.second
    if (state != null) pendingState = null
    page.onCreate(state)
    page.getRecyclerViewOverride().addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (getPresenter(getCurrentPosition()) === page) reportScroll(recyclerView)
      }
    })
    pages += page
    container.addView(page.getRootViewOverride())
    if (isActive && position == getCurrentPosition()) page.setActive(activity.isForeground(), true)
    return page
  }

  override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
    container.removeView(viewOf(page))
    if (page is BaseSectionPage) {
      page.setActive(false, false)
      page.onDestroy()
      pages -= page
    } else if (page === createBoardPage) {
      createBoardPage = null
    }
  }

  override fun isViewFromObject(view: View, page: Any): Boolean = view === viewOf(page)

  override fun getItemPosition(page: Any): Int = when {
    isResetting -> POSITION_NONE
    page is BaseSectionPage -> indexOfSection(page.section.remoteId, false).takeIf { it >= 0 } ?: POSITION_NONE
    // the create-board page is made anew where the sections end, so the pager stays where it was
    else -> if (createBoardPagePosition == getCreateBoardPosition()) POSITION_UNCHANGED else POSITION_NONE
  }

  private fun viewOf(page: Any): View = if (page is BaseSectionPage) page.getRootViewOverride() else page as View

  private fun reportScroll(list: RecyclerView?) {
    val offset = list?.computeVerticalScrollOffset() ?: 0
    onScroll(offset.toFloat() / titleBarHeight)
    onPagerInFront(offset > 0)
  }
}
