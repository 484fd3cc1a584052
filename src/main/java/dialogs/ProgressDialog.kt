/*
 * Lays out its content in code as a row (LinearLayout's default horizontal orientation) holding
 * the spinner and then the message, and puts it in a plain AlertDialog with no buttons.
 */
package dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/** A dialog with a spinning progress indicator and its message, while something is under way. */
class ProgressDialog : DialogFragmentBase() {
  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    // 24dp in pixels, for example 48 at density 2.0, used around the row and between the spinner
    // and the text.
    val padding = (24 * resources.displayMetrics.density).toInt()
    val content = LinearLayout(requireContext()).apply {
      gravity = Gravity.CENTER_VERTICAL
      setPadding(padding, padding, padding, padding)
      addView(ProgressBar(context))
      addView(TextView(context).apply {
        if (messageRes != 0) setText(messageRes)
        setPadding(padding, 0, 0, 0)
      })
    }
    return AlertDialog.Builder(requireContext()).setView(content).create()
  }
}
