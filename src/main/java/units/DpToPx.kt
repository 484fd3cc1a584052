package units

import android.content.Context
import display.DisplayUtils

/** This many dp in pixels on [context]'s screen. */
fun Int.dpToPx(context: Context): Int = DisplayUtils.dpToPx(this, context)
