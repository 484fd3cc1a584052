package app.ads

import android.view.View
import flipboard.activities.FlipboardActivity
import util.FilterSelection

/**
 * Get the owner [FlipboardActivity] of this view
 */
val View.activity: FlipboardActivity
  get() = FilterSelection.unwrapContext(context) as FlipboardActivity
