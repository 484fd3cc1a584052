/*
 * Makes the text it spans use one typeface, both when measured and when drawn.
 */
package app.ads

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/** Sets its text in [typeface]. */
class ReadMoreSpan(private val typeface: Typeface) : MetricAffectingSpan() {
  /**
   * Layout measures with this typeface too, so line widths match the drawn glyphs.
   */
  override fun updateMeasureState(paint: TextPaint) {
    paint.typeface = typeface
  }

  override fun updateDrawState(paint: TextPaint) {
    paint.typeface = typeface
  }
}
