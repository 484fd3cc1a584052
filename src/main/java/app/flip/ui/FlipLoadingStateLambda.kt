/*
 * Shows a loading row with the flip-specific title and description inside ItemRow, and passes taps
 * to onClick.
 */
package app.flip.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import flipboard.core.R

internal class FlipLoadingStateLambda(
    private val onClick: () -> Unit
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope
    ) {
        ItemRow {
            // This reuses the same LoadingStateRow as the processing row and differs only in its
            // two string resources.
            LoadingStateRow(
                title = stringResource(id = R.string.flip_compose_loading_state_flip_title),
                description =
                    stringResource(
                        id = R.string.flip_compose_loading_state_flip_description
                    ),
                onClick = onClick
            )
        }
    }
}
