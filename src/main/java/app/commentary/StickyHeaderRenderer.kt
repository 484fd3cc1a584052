/*
 * Draws the sticky header of a lazy list by passing only the sheet's content to
 * CommentaryHeaders.stickyHeader.
 */
package app.commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Renders the sticky header in LazyItemScope.
 */
internal class StickyHeaderRenderer(
    private val sheet: HeaderSheet,
) {
    @Composable
    fun renderStickyHeader(scope: LazyItemScope) {
        CommentaryHeaders.stickyHeader(sheet.content)
    }
}
