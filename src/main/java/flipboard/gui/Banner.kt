package flipboard.gui

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.StringRes
import flipboard.activities.FlipboardActivity
import flipboard.core.R

/** A message over the top of a screen, with a title, a subtitle and up to two buttons. */
class Banner private constructor(private val activity: FlipboardActivity, title: String, subtitle: String) {
  private val view: View = LayoutInflater.from(activity).inflate(R.layout.banner, null)

  init {
    view.findViewById<TextView>(R.id.banner_title).text = title
    view.findViewById<TextView>(R.id.banner_subtitle).text = subtitle
  }

  /** A button [text] that closes the banner. */
  fun setDismissButton(@StringRes text: Int) = button(R.id.banner_dismiss, text) {}

  /** A button [text] that closes the banner and runs [action]. */
  fun setActionButton(@StringRes text: Int, action: () -> Unit) = button(R.id.banner_action, text, action)

  private fun button(id: Int, @StringRes text: Int, action: () -> Unit) {
    view.findViewById<TextView>(id).apply {
      setText(text)
      visibility = View.VISIBLE
      setOnClickListener {
        dismiss()
        action()
      }
    }
  }

  fun show() {
    activity.findViewById<ViewGroup>(android.R.id.content)
      .addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
  }

  fun dismiss() {
    (view.parent as? ViewGroup)?.removeView(view)
  }

  companion object {
    fun make(activity: FlipboardActivity, title: String, subtitle: String): Banner = Banner(activity, title, subtitle)
  }
}
