package app.ads

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Similar to LinearSnapHelper, but snaps to the start of the view.
 * Only horizontal layout managers are supported.
 */
class StartSnapHelper : LinearSnapHelper() {

  private var orientationHelper: OrientationHelper? = null

  /**
   * The helper is created once and reused while the same layout manager is passed.
   */
  private fun getOrientationHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
    var helper = orientationHelper
    if (helper == null || helper.layoutManager !== layoutManager) {
      helper = OrientationHelper.createHorizontalHelper(layoutManager)
    }
    orientationHelper = helper
    return helper!!
  }

  private fun distanceToStart(targetView: View, orientationHelper: OrientationHelper): Int {
    // A positive value means the view starts after the padded start and the list must scroll
    // forward by that much.
    return orientationHelper.getDecoratedStart(targetView) - orientationHelper.startAfterPadding
  }

  private fun findStartView(layoutManager: RecyclerView.LayoutManager, helper: OrientationHelper): View? {
    if (layoutManager is LinearLayoutManager) {
      val firstChild = layoutManager.findFirstVisibleItemPosition()
      // When the last item is fully visible, nothing snaps, so the end of the list can rest where
      // it is.
      val isLastItem = layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1
      if (firstChild == RecyclerView.NO_POSITION || isLastItem) {
        return null
      }
      val child = layoutManager.findViewByPosition(firstChild)
      // The first view is kept while at least half of it, and some part of it, is still on screen.
      return if (helper.getDecoratedEnd(child) >= helper.getDecoratedMeasurement(child) / 2 && helper.getDecoratedEnd(child) > 0) {
        // less than half hidden, return this one
        child
      } else if (layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1) {
        // if the last item is completely visible, don't return anything
        null
      } else {
        // more than half hidden, return next one
        layoutManager.findViewByPosition(firstChild + 1)
      }
    } else {
      return super.findSnapView(layoutManager)
    }
  }

  /**
   * Only the horizontal distance is set. The vertical one stays 0.
   */
  override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray {
    val out = IntArray(2)
    if (!layoutManager.canScrollHorizontally()) {
      throw IllegalStateException("Vertical linear layout managers are not supported")
    }
    out[0] = distanceToStart(targetView, getOrientationHelper(layoutManager))

    return out
  }

  override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
    return if (layoutManager is LinearLayoutManager) {
      if (!layoutManager.canScrollHorizontally()) {
        throw IllegalStateException("Vertical linear layout managers are not supported")
      }
      findStartView(layoutManager, getOrientationHelper(layoutManager))
    } else {
      super.findSnapView(layoutManager)
    }
  }
}
