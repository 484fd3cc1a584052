package flipboard.gui

import android.app.Activity
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * A sheet that slides up from the bottom and can be swiped away when [setSwipeDismissable] allows.
 */
class SwipeDismissDialog(activity: Activity) : BottomSheetDialog(activity) {
  fun setSwipeDismissable(swipeDismissable: Boolean) {
    behavior.isDraggable = swipeDismissable
  }
}
