/*
 * Converts between screen pixels and dp using the display density.
 */
package tools

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import flipboard.service.FlipboardApp

object AndroidUtil {
  /** The padding around a page's content, in pixels. */
  fun getContentPadding(): Rect {
    // 8 dp truncated to whole pixels: at density 2.625 this is 21.
    val padding = (FlipboardApp.instance.resources.displayMetrics.density * 8).toInt()
    return Rect(padding, padding, padding, padding)
  }

  fun getScreenHeight(activity: Activity): Int = activity.resources.displayMetrics.heightPixels

  /**
   * Truncates: 100 px at density 2.625 gives 38.
   */
  fun pxToDp(px: Int, context: Context): Int = (px / context.resources.displayMetrics.density).toInt()
}
