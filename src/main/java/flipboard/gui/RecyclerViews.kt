package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** The holders of the views the list shows now. */
fun RecyclerView.getViewHolders(): Iterable<RecyclerView.ViewHolder> =
  (0 until childCount).mapNotNull { getChildViewHolder(getChildAt(it)) }

/** Leaves [headerHeight] pixels free before the first item (above it, or before it across). */
class HeaderSpacingDecoration(private val orientation: Int, private val headerHeight: Int) : RecyclerView.ItemDecoration() {
  override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
    if (parent.getChildAdapterPosition(view) == 0) {
      if (orientation == android.widget.LinearLayout.VERTICAL) outRect.top = headerHeight else outRect.left = headerHeight
    }
  }
}
