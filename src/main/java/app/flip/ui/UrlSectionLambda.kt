/*
 * Places the URL section for a ContentState.Url inside ItemRow and forwards taps to onClick.
 */
package app.flip.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class UrlSectionLambda(
    private val state: ContentState.Url,
    private val onClick: () -> Unit,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
        ItemRow {
            UrlSection(state = state, onClick = onClick)
        }
    }
}
