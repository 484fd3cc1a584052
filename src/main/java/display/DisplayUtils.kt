package display

import android.content.Context

object DisplayUtils {
  /** [dp] in pixels on [context]'s screen. */
  fun dpToPx(dp: Int, context: Context): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
