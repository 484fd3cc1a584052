/*
 * Places the link section for a ContentState.Link inside ItemRow and forwards taps to onClick.
 */
package app.flip.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class LinkSectionLambda(
    private val state: ContentState.Link,
    private val onClick: () -> Unit,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
        ItemRow {
            LinkSection(state = state, onClick = onClick)
        }
    }
}
