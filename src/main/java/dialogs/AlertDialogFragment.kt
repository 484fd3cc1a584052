/*
 * Keeps the alert's texts, button labels and listener in fields set before it is shown, and builds
 * the AlertDialog from them only when the fragment creates its dialog, so every setter must be
 * called before showIn or show. Each text may be a resource or characters, and a non-zero resource
 * wins over the characters. Positive clicks and the dismissal go to the listener, while the
 * negative button only closes the dialog.
 */
package dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import flipboard.activities.FlipboardActivity

/**
 * An alert with a title, a message and up to two buttons; its [DialogListener] hears the clicks
 * and the dismissal.
 */
open class AlertDialogFragment : DialogFragment() {
  private var title: CharSequence? = null
  /**
   * Zero means no resource was given, and then title is shown instead; the same holds for
   * messageRes and message.
   */
  private var titleRes = 0
  private var message: CharSequence? = null
  private var messageRes = 0
  private var positiveButtonRes = 0
  private var negativeButtonRes = 0
  private var listener: DialogListener? = null

  fun setTitle(title: CharSequence?) {
    this.title = title
  }

  fun setTitleRes(@StringRes titleRes: Int) {
    this.titleRes = titleRes
  }

  fun setMessage(message: CharSequence?) {
    this.message = message
  }

  fun setMessageRes(@StringRes messageRes: Int) {
    this.messageRes = messageRes
  }

  fun setPositiveButton(@StringRes positiveButtonRes: Int) {
    this.positiveButtonRes = positiveButtonRes
  }

  fun setPositiveButtonRes(@StringRes positiveButtonRes: Int) = setPositiveButton(positiveButtonRes)

  fun setNegativeButtonRes(@StringRes negativeButtonRes: Int) {
    this.negativeButtonRes = negativeButtonRes
  }

  fun setListener(listener: DialogListener?) {
    this.listener = listener
  }

  fun showIn(activity: FlipboardActivity, tag: String) = show(activity.supportFragmentManager, tag)

  fun show(activity: FlipboardActivity, tag: String) = showIn(activity, tag)

  /**
   * Overloads setTitle(CharSequence?) for a resource id, and Kotlin picks between them by the
   * argument's type.
   */
  fun setTitle(@StringRes titleRes: Int) = setTitleRes(titleRes)

  fun setMessage(@StringRes messageRes: Int) = setMessageRes(messageRes)

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext()).apply {
    if (titleRes != 0) setTitle(titleRes) else setTitle(title)
    if (messageRes != 0) setMessage(messageRes) else setMessage(message)
    // Without a label resource the button is not added, so onPositiveClick cannot fire.
    if (positiveButtonRes != 0) setPositiveButton(positiveButtonRes) { _, _ -> listener?.onPositiveClick(this@AlertDialogFragment) }
    // With a null click listener the button just closes the dialog, which still ends in onDismiss.
    if (negativeButtonRes != 0) setNegativeButton(negativeButtonRes, null)
  }.create()

  override fun onDismiss(dialog: DialogInterface) {
    super.onDismiss(dialog)
    // Runs on every dismissal, whether it comes from a button, back or a tap outside.
    listener?.onDismissed(this)
  }
}
