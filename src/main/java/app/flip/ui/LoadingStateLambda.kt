/*
 * Shows a loading row with the processing title and description inside ItemRow, and passes taps to
 * onClick.
 */
package app.flip.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import flipboard.core.R

internal class LoadingStateLambda(
    private val onClick: () -> Unit
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope
    ) {
        ItemRow {
            // This uses the same LoadingStateRow as the flip loading row; only the title and
            // description resources differ.
            LoadingStateRow(
                title = stringResource(id = R.string.flip_compose_loading_state_processing_title),
                description =
                    stringResource(
                        id = R.string.flip_compose_loading_state_processing_description
                    ),
                onClick = onClick
            )
        }
    }
}
