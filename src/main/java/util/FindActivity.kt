package util

import android.view.View
import flipboard.activities.FlipboardActivity

/** The screen [view] is shown on. */
fun findActivity(view: View): FlipboardActivity = FilterSelection.unwrapContext(view.context) as FlipboardActivity

/** The screen this view is shown on. */
@JvmName("findActivityOf")
fun View.findActivity(): FlipboardActivity = findActivity(this)
