/*
 * Composes the preview section within a RowScope the caller already supplies, adding no ItemRow of
 * its own.
 */
package app.flip.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal class PreviewSectionRowLambda(
    private val state: ContentState.Preview,
    private val onClick: () -> Unit
) {
    @Composable
    operator fun invoke(
        itemRow: RowScope
    ) {
        PreviewSection(state = state, onClick = onClick)
    }
}
