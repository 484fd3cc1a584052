package flipboard.gui

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import flipboard.activities.FlipboardActivity

/** A question to the user with a title, a message, and a button to go on and one to decline. */
class PromptDialog private constructor(activity: FlipboardActivity, @StringRes title: Int, @StringRes message: Int) {
  private val builder = AlertDialog.Builder(activity).setTitle(title).setMessage(message)

  fun setPositiveButton(@StringRes text: Int, onClick: () -> Unit) {
    builder.setPositiveButton(text) { _, _ -> onClick() }
  }

  fun setNegativeButton(@StringRes text: Int) {
    builder.setNegativeButton(text, null)
  }

  fun show() {
    builder.show()
  }

  companion object {
    fun create(activity: FlipboardActivity, @StringRes title: Int, @StringRes message: Int): PromptDialog = PromptDialog(activity, title, message)
  }
}
