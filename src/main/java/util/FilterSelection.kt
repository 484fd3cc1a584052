package util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.DisplayMetrics
import flipboard.service.FlipboardApp

object FilterSelection {
  /** The screen's size and density. */
  val displayMetrics: DisplayMetrics get() = FlipboardApp.getInstance().resources.displayMetrics

  /** The activity [context] wraps (through any context wrappers), or [context] itself when there is none. */
  fun unwrapContext(context: Context): Context {
    var unwrapped = context
    while (unwrapped !is Activity && unwrapped is ContextWrapper) {
      unwrapped = unwrapped.baseContext
    }
    return unwrapped
  }
}
