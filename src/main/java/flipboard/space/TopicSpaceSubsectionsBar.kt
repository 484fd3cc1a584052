package flipboard.space

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.flipboard.data.models.ValidSectionLink

/** The state of a subsections bar that outlives its views: the subsection picked last. */
object SubsectionBar {
  class State {
    var selectedSectionId: String? = null
  }
}

/** A row of a topic's subsections, scrolling sideways; the one shown is marked. */
class TopicSpaceSubsectionsBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : HorizontalScrollView(context, attrs) {
  private val row = LinearLayout(context)

  init {
    addView(row)
  }

  fun setSubsectionBarVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
  }

  /** Shows [subsections]; [sectionId]'s (or the one [state] remembers) is marked, and a tap hands the link to [onClick]. */
  fun setSubsections(subsections: List<ValidSectionLink>, sectionId: String?, state: SubsectionBar.State?, onClick: (ValidSectionLink) -> Unit) {
    row.removeAllViews()
    val selected = state?.selectedSectionId ?: sectionId
    for (link in subsections) {
      row.addView(TextView(context).apply {
        text = link.title
        setPadding(24, 12, 24, 12)
        isSelected = link.sectionId == selected
        setOnClickListener {
          state?.selectedSectionId = link.sectionId
          onClick(link)
        }
      })
    }
  }
}
