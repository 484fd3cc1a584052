package flipboard.gui

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import flipboard.model.UserCommsItem

/**
 * A tip in a bubble beside [anchor] (below it unless [orientation] says above): [title] and, when
 * given, a button that dismisses the tip and runs [onAction]. A light tip is dark text on white.
 */
class TooltipPopup(
  activity: Activity,
  private val anchor: View,
  private val orientation: UserCommsItem.Orientation?,
  color: Int,
  title: String,
  acceptButtonTitle: String?,
  showLightTooltip: Boolean,
  onAction: () -> Unit,
) : PopupWindow(activity) {
  private var dismissible = false

  init {
    val padding = (12 * activity.resources.displayMetrics.density).toInt()
    contentView = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(padding, padding, padding, padding)
      setBackgroundColor(if (showLightTooltip) Color.WHITE else Color.DKGRAY)
      addView(TextView(activity).apply {
        text = title
        setTextColor(if (showLightTooltip) Color.BLACK else Color.WHITE)
      })
      if (!acceptButtonTitle.isNullOrEmpty()) {
        addView(Button(activity).apply {
          text = acceptButtonTitle
          setOnClickListener {
            dismiss()
            onAction()
          }
        })
      }
      setOnClickListener { if (dismissible) dismiss() }
    }
    setBackgroundDrawable(ColorDrawable(color))
    width = ViewGroup.LayoutParams.WRAP_CONTENT
    height = ViewGroup.LayoutParams.WRAP_CONTENT
  }

  /** Whether a tap on the tip itself dismisses it. */
  fun setDismissible(dismissible: Boolean) {
    this.dismissible = dismissible
  }

  fun show() {
    if (orientation == UserCommsItem.Orientation.ABOVE) {
      contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
      showAsDropDown(anchor, 0, -(anchor.height + contentView.measuredHeight))
    } else {
      showAsDropDown(anchor)
    }
  }
}
