package app.commentary

import com.flipboard.data.models.Mention

internal class MentionSelectHandler(
    private val presenter: CommentaryPresenter,
) : (Mention) -> Unit {
    override fun invoke(it: Mention) {
        presenter.mentionViewModelOf().select(it)
        // Runs after select so the section opens with the text field value that selection
        // produced.
        presenter.commentaryViewModelOf().openMentionSection(
            presenter.mentionViewModelOf().getAllowPartialMentions().value.textFieldValue,
        )
    }
}
