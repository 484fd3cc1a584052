/*
 * Forwards each clicked valid section link to the presenter's openSectionLink.
 */
package app.commentary

import com.flipboard.data.models.ValidSectionLink

internal class SectionLinkClickHandler(
    private val presenter: CommentaryPresenter,
) : (ValidSectionLink) -> Unit {
    override fun invoke(link: ValidSectionLink) {
        presenter.openSectionLink(link)
    }
}
