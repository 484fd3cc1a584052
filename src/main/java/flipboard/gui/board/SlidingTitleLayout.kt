package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.view.View

/** The row of page titles above the home carousel; the current page's title is selected and in view. */
class SlidingTitleLayout(context: Context, attrs: AttributeSet? = null) : HorizontalScrollView(context, attrs) {
  private val titles = LinearLayout(context).also { addView(it) }

  /** The position of the selected title. */
  var currentSelected: Int = 0
    private set

  init {
    isHorizontalScrollBarEnabled = false
  }

  /** Shows [texts], one title per page; a tap on one calls [onTitleClick] with its position. */
  fun setTitles(texts: List<CharSequence>, onTitleClick: (Int) -> Unit) {
    titles.removeAllViews()
    val padding = (12 * resources.displayMetrics.density).toInt()
    texts.forEachIndexed { position, text ->
      titles.addView(TextView(context).apply {
        this.text = text
        gravity = Gravity.CENTER
        setPadding(padding, 0, padding, 0)
        setOnClickListener { onTitleClick(position) }
      }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))
    }
    select(currentSelected.coerceAtMost(texts.size - 1).coerceAtLeast(0))
  }

  /** Selects the title at [position] and scrolls it into view. */
  fun select(position: Int) {
    currentSelected = position
    for (i in 0 until titles.childCount) titles.getChildAt(i).isSelected = i == position
    val title = titles.getChildAt(position) ?: return
    post { smoothScrollTo(title.left - (width - title.width) / 2, 0) }
  }

  fun getTitleView(position: Int): View = titles.getChildAt(position)
}
