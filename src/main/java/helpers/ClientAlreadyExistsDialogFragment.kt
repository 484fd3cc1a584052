/*
 * Builds and shows an alert saying that something the user made already exists. It has a try-again
 * button, which calls the caller back, and a cancel button.
 */
package helpers

import androidx.fragment.app.DialogFragment
import dialogs.AlertDialogFragment
import dialogs.DialogListener
import flipboard.activities.FlipboardActivity
import flipboard.core.R

/** Tells the user that what they made ([title]) already exists, and offers to try again. */
class ClientAlreadyExistsDialogFragment : AlertDialogFragment() {
  companion object {
    fun showDialog(activity: FlipboardActivity, title: String, onRetry: () -> Unit) {
      ClientAlreadyExistsDialogFragment().apply {
        setTitle(title)
        setMessage(R.string.already_exists_message)
        setPositiveButton(R.string.try_again_button)
        setNegativeButtonRes(R.string.cancel_button)
        setListener(object : DialogListener() {
          // Only the positive button has a handler, so onRetry runs only when the user taps try
          // again.
          override fun onPositiveClick(dialog: DialogFragment) = onRetry()
        })
      }.show(activity, "already_exists")
    }
  }
}
