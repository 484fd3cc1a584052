package flipboard.gui

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * A page's list inside a pull-to-refresh layout. It tells how far the list's header has scrolled
 * out of view, and keeps the views that float over the list (such as a playing video).
 */
class ActivePageRecyclerViewWrapper(context: Context) : FrameLayout(context) {
  /** A holder that learns when its page comes into view; it has nothing to implement. */
  interface ActivePageAware

  val recyclerView = RecyclerView(context)
  val swipeRefreshLayout = SwipeRefreshLayout(context)
  val floatingViewCoordinator = FloatingViewCoordinator(this)
  private var onHeaderViewVisibilityChange: ((Int) -> Unit)? = null

  init {
    swipeRefreshLayout.addView(recyclerView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    addView(swipeRefreshLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
  }

  /** [listener] hears how many pixels of the header have scrolled away. */
  fun setOnHeaderViewVisibilityChange(listener: (Int) -> Unit) {
    onHeaderViewVisibilityChange = listener
  }

  /** Starts following the list's scrolling. */
  fun initialize() {
    recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        onHeaderViewVisibilityChange?.invoke(recyclerView.computeVerticalScrollOffset())
      }
    })
  }
}

/** The views floating over a page's list. */
class FloatingViewCoordinator(private val container: FrameLayout) {
  private val floatingViews = mutableListOf<View>()

  fun add(view: View) {
    floatingViews += view
    container.addView(view)
  }

  /** Removes every floating view. */
  fun reset() {
    floatingViews.forEach(container::removeView)
    floatingViews.clear()
  }
}
