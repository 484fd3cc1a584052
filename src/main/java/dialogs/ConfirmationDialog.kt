package dialogs

import androidx.compose.material.AlertDialog
import androidx.compose.material.TextButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

/**
 * A dialog that asks to confirm an action. The dismiss button shows when a dismiss text is given
 * (under either name): with [onDismiss] it runs that, otherwise [onDismissButtonClick] and then
 * [onDismissRequest].
 */
@Composable
fun ConfirmationDialog(
  onDismissRequest: () -> Unit,
  confirmButtonText: String,
  onConfirmClick: () -> Unit,
  dismissButtonText: String? = null,
  onDismissButtonClick: () -> Unit = {},
  dismissText: String? = null,
  onDismiss: (() -> Unit)? = null,
  icon: (@Composable () -> Unit)? = null,
  title: (@Composable () -> Unit)? = icon,
  text: (@Composable () -> Unit)? = null,
) {
  val dismissLabel = dismissButtonText ?: dismissText
  AlertDialog(
    onDismissRequest = onDismissRequest,
    confirmButton = { TextButton(onConfirmClick) { Text(confirmButtonText) } },
    dismissButton = dismissLabel?.let {
      { TextButton({ onDismiss?.invoke() ?: run { onDismissButtonClick(); onDismissRequest() } }) { Text(it) } }
    },
    title = title,
    text = text,
  )
}
