package dialogs

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Asks the user to confirm: the confirm button runs [onConfirmClick]; the dismiss button, shown
 * when a text is given ([dismissButtonText], or [dismissText]), runs [onDismissButtonClick] and
 * then [onDismiss] when given, else [onDismissRequest] (which also runs on a tap outside or back).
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
  title: (@Composable () -> Unit)? = null,
  text: (@Composable () -> Unit)? = null,
) {
  AlertDialog(
    onDismissRequest = onDismissRequest,
    confirmButton = { TextButton(onConfirmClick) { Text(confirmButtonText) } },
    dismissButton = (dismissButtonText ?: dismissText)?.let { label ->
      {
        TextButton({
          onDismissButtonClick()
          (onDismiss ?: onDismissRequest)()
        }) { Text(label) }
      }
    },
    icon = icon,
    title = title,
    text = text,
  )
}
