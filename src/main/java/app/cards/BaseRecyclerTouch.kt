package app.cards

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

/**
 * Watches touches on a list: a long press on a child that [isChildPlaceable] accepts marks it
 * pressed while the finger rests on it.
 */
class BaseRecyclerTouch(private val isChildPlaceable: (android.view.View) -> Boolean) : RecyclerView.SimpleOnItemTouchListener() {
  fun attach(recyclerView: RecyclerView) = recyclerView.addOnItemTouchListener(this)

  override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
    val child = rv.findChildViewUnder(e.x, e.y) ?: return false
    if (isChildPlaceable(child)) child.isPressed = e.actionMasked == MotionEvent.ACTION_DOWN
    return false
  }
}
