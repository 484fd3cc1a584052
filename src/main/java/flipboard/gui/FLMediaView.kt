package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import coil3.dispose

/** Shows an item's picture, filling its bounds. */
class FLMediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
  init {
    scaleType = ScaleType.CENTER_CROP
  }

  /** Stops a load going on and shows nothing. */
  fun clear() {
    dispose()
    setImageDrawable(null)
  }
}
