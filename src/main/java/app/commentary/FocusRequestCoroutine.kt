/*
 * Requests focus on its requester when run as a suspend function, ignoring the scope it receives.
 */
package app.commentary

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class FocusRequestCoroutine(
    private val focusRequester: FocusRequester,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // The requester must already be attached through Modifier.focusRequester, or Compose
        // throws.
        focusRequester.requestFocus()
    }
}
