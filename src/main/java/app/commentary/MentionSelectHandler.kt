package app.commentary

import com.flipboard.data.models.Mention

internal class MentionSelectHandler(
    private val presenter: CommentaryPresenter,
) : (Mention) -> Unit {
    override fun invoke(mention: Mention) {
        presenter.mentionViewModelOf().insertMention(mention)
        // Runs after insertMention so the section opens with the text field value that the insertion
        // produced.
        presenter.commentaryViewModelOf().openMentionSection(
            presenter.mentionViewModelOf().textFieldValueState.value,
        )
    }
}
