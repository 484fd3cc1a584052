package w6

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** The Material alert dialog builder under the app's short names. */
class b_2(activity: Activity) : MaterialAlertDialogBuilder(activity) {
  /** setMessage */
  fun g(message: CharSequence?): b_2 = apply { setMessage(message) }

  /** setPositiveButton */
  fun o(text: CharSequence?, onClick: (DialogInterface, Int) -> Unit): b_2 = apply { setPositiveButton(text) { dialog, which -> onClick(dialog, which) } }

  /** setNegativeButton */
  fun i(text: CharSequence?, onClick: DialogInterface.OnClickListener?): b_2 = apply { setNegativeButton(text, onClick) }

  /** setOnDismissListener */
  fun K(onDismiss: DialogInterface.OnDismissListener): b_2 = apply { setOnDismissListener(onDismiss) }

  /** show */
  fun t(): AlertDialog = show()
}
