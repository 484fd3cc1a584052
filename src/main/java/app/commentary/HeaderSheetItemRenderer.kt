/*
 * Renders the header sheet's content through CommentaryHeaders.headerContent and sends mention
 * taps to the presenter along with the content's section links.
 */
package app.commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Renders header sheet content in LazyItemScope.
 */
internal class HeaderSheetItemRenderer(
    private val sheet: HeaderSheet,
    private val isLoading: Boolean,
    private val presenter: CommentaryPresenter,
) {
    @Composable
    fun renderHeader(scope: LazyItemScope) {
        val data = sheet.content
        // Reads sheet.content again when a mention is tapped, instead of using the data captured
        // above.
        val onMention: (com.flipboard.data.models.Mention) -> Unit = { mention ->
            CommentaryPresenter.onMentionClicked(presenter, mention, sheet.content.sectionLinks)
        }
        CommentaryHeaders.headerContent(data, isLoading, onMention)
    }
}
