/*
 * Shows an error row for web content that failed, naming its address in the description, and
 * forwards taps to onClick.
 */
package app.flip.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import flipboard.core.R

internal class WebErrorStateLambda(
    private val state: ContentState.Web,
    private val onClick: () -> Unit
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope
    ) {
        ItemRow {
            // The title is the same generic error title used elsewhere. The description is a
            // format string filled with state.url, so the message shows which address failed.
            ErrorStateRow(
                title = stringResource(id = R.string.flip_compose_loading_state_error_title),
                description =
                    stringResource(
                        R.string.flip_compose_loading_state_error_web_description_format,
                        state.url
                    ),
                onClick = onClick
            )
        }
    }
}
