/*
 * Shows a generic error row in a lazy list, with a fixed title and an image-related description,
 * and forwards taps to the given callback.
 */
package app.flip.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import flipboard.core.R

internal class ErrorStateLambda(
    private val onClick: () -> Unit
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope
    ) {
        ItemRow {
            // Both strings are fixed resources, so the message never names the failing content,
            // unlike the web error row.
            ErrorStateRow(
                title = stringResource(id = R.string.flip_compose_loading_state_error_title),
                description =
                    stringResource(
                        id =
                            R.string.flip_compose_loading_state_error_image_description
                    ),
                onClick = onClick
            )
        }
    }
}
