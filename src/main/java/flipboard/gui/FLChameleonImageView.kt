package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.ColorRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

/**
 * An image view that draws its image in one colour.
 */
class FLChameleonImageView(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
  fun setDefaultColorResource(@ColorRes colorRes: Int) {
    setColorFilter(ContextCompat.getColor(context, colorRes))
  }
}
