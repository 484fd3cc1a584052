/*
 * Builds colour filters that repaint drawn pixels in one colour.
 */
package toolbox

import android.content.Context
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

object ColorFilters {
  /** Paints what it filters in [color]. */
  fun forColor(color: Int): ColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)

  /**
   * Resolves the colour resource for the context first, then works as forColor does: SRC_IN keeps
   * the drawn shape's alpha and replaces its colour.
   */
  fun create(context: Context, @ColorRes id: Int): ColorFilter =
    PorterDuffColorFilter(ContextCompat.getColor(context, id), PorterDuff.Mode.SRC_IN)
}
