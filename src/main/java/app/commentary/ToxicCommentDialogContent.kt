/*
 * Shows the toxic comment confirmation message, formatting the string resource with the value
 * returned by the commentary view model's toxicCommentMessageArg. That value is fetched again each
 * time the text composes.
 */
package app.commentary

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.design.Text
import flipboard.core.R

internal class ToxicCommentDialogContent(
    private val presenter: CommentaryPresenter,
) {
    @Composable
    fun renderMessage() {
        Text(
            stringResource(
                R.string.toxic_comment_confirmation_message,
                presenter.commentaryViewModelOf().toxicCommentMessageArg.invoke(),
            ),
        )
    }
}
