package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

/** A view group that lays its ad views out by hand (its subclasses measure and place them). */
abstract class AdViewBase(context: Context) : ViewGroup(context) {
  /** Places this view with its top at [top], between [left] and [right] as [gravity] says. */
  fun View.layoutTop(top: Int, left: Int, right: Int, gravity: Int) = layoutView(this, top, left, right, gravity)

  /** Places this view with its bottom at [bottom], between [left] and [right] as [gravity] says. */
  fun View.layoutBottom(bottom: Int, left: Int, right: Int, gravity: Int) =
    layoutView(this, bottom - measuredHeight, left, right, gravity)

  fun View.measureView(widthSpec: Int, heightSpec: Int) {
    if (visibility != GONE) {
      measure(
        getChildMeasureSpec(widthSpec, 0, layoutParams.width),
        getChildMeasureSpec(heightSpec, 0, layoutParams.height),
      )
    }
  }

  companion object {
    /** Places [view] at [top]: at [left] (START), at [right] (END) or centred between them. */
    @JvmStatic
    fun layoutView(view: View, top: Int, left: Int, right: Int, gravity: Int) {
      if (view.visibility == GONE) return
      val x = when (gravity) {
        Gravity.END -> right - view.measuredWidth
        Gravity.CENTER_HORIZONTAL, Gravity.CENTER -> left + (right - left - view.measuredWidth) / 2
        else -> left
      }
      view.layout(x, top, x + view.measuredWidth, top + view.measuredHeight)
    }
  }
}
