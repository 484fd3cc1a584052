package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** The app's text view. */
class FLTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
  /** Sets the text size to [size] in [unit] (a TypedValue unit; 0 is pixels). */
  fun setTextSizeWithUnit(unit: Int, size: Int) = setTextSize(unit, size.toFloat())
}
