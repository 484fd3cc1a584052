package dialogs

import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import flipboard.activities.FlipboardActivity

/** A dialog fragment that shows a message, given as a string resource. */
open class DialogFragmentBase : DialogFragment() {
  @StringRes
  protected var messageRes = 0

  fun setMessage(@StringRes messageRes: Int) {
    this.messageRes = messageRes
  }

  fun show(activity: FlipboardActivity, tag: String) = show(activity.supportFragmentManager, tag)
}
