package flipboard.gui

import android.view.View

/** A screen part that its activity starts and stops, and whose view it shows. */
interface ScrollPositionHost {
  fun onStart(targetSubTabId: String?, navFrom: String?)

  fun onStop()

  fun getView(): View
}
