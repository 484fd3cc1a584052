package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/** The home carousel's pager: it can scroll to a page and tell when the scroll is done. */
class HomeCarouselViewPager(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
  /** Scrolls to the page at [position]; [onDone] runs once [durationMs] have passed. */
  fun scrollToPage(position: Int, durationMs: Int, onDone: (() -> Unit)? = null) {
    setCurrentItem(position, true)
    onDone?.let { postDelayed(it, durationMs.toLong()) }
  }
}
