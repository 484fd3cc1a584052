package dialogs

import androidx.fragment.app.DialogFragment

/** Hears what happens to an [AlertDialogFragment]; override what matters. */
open class DialogListener {
  open fun onPositiveClick(dialog: DialogFragment) {}

  open fun onDismissed(dialog: DialogFragment) {}
}
