package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * A row of toggles whose own selected state is not handed to its children: each toggle in it keeps
 * a selected state of its own.
 */
class ToggleRow(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
  override fun dispatchSetSelected(selected: Boolean) = Unit
}
