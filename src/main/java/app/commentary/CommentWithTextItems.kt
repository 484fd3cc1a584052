/*
 * Renders one comment row by index together with the sheet state's current text, and forwards
 * section-link clicks from the row to the presenter's openSectionLink.
 */
package app.commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.flipboard.data.models.Commentary

internal class CommentWithTextItems(
    private val comments: List<Commentary>,
    private val state: CommentarySheetState,
    private val presenter: CommentaryPresenter,
) {
    @Composable
    fun LazyItemScope.renderCommentItem(index: Int) {
        // state.text is read each time the row composes, so the row shows whatever text the state
        // holds at that moment.
        CommentWithTextItem(
            comment = comments[index],
            text = state.text,
            onSectionLinkClick = SectionLinkClickHandler(presenter),
        )
    }
}
