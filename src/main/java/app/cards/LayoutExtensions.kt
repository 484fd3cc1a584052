package app.cards

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** The position of the last item in view (the layout manager's findLastVisibleItemPosition). */
fun LinearLayoutManager.j2(): Int = findLastVisibleItemPosition()

/** The view type of the item [child] shows. */
fun LinearLayoutManager.f0(child: View): Int = getItemViewType(child)

/** Scrolls so that [position] is at the top. */
fun RecyclerView.v1(position: Int) = (layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 0)
