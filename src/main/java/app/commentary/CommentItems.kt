/*
 * Renders one comment row of a lazy list by its index, pairing the comment at that position with a
 * handler that forwards section-link clicks to the presenter.
 */
package app.commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.flipboard.data.models.Commentary

internal class CommentItems(
    private val comments: List<Commentary>,
    private val presenter: CommentaryPresenter,
) {
    @Composable
    fun LazyItemScope.renderCommentItem(index: Int) {
        CommentsListItem(
            comment = comments[index],
            onSectionLinkClick = SectionLinkHandler(presenter),
        )
    }
}
