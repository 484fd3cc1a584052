/*
 * Places the image section for a ContentState.Image inside ItemRow and forwards taps to onClick.
 */
package app.flip.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ImageSectionLambda(
    private val state: ContentState.Image,
    private val onClick: () -> Unit,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
        ItemRow {
            ImageSection(state = state, onClick = onClick)
        }
    }
}
