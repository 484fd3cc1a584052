/*
 * Draws the section row of a header sheet. It passes the sheet's title and follow flags, a
 * fediverse icon for the "activity" service, the view model's header actions and tap callbacks to
 * CommentaryHeaders.sectionItem. Each link callback opens a section link through the presenter
 * only when that link exists.
 */
package app.commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import flipboard.core.R
import sectionlinks.SectionLinks

/**
 * Renders header sheet actions in LazyItemScope.
 */
internal class HeaderSheetActionsRenderer(
    private val section: HeaderSection,
    private val sheet: HeaderSheet,
    private val isLoading: Boolean,
    private val presenter: CommentaryPresenter,
    private val onSelect: ((MentionTarget, Boolean) -> Unit)?
) {
    @Composable
    fun renderHeaderSheetItem(scope: LazyItemScope) {
        val service = sheet.service
        val title = sheet.title
        val drawableRes = if (service == "activity") {
            R.drawable.ic_service_fediverse
        } else {
            null
        }
        val isFollowing = sheet.isFollowing
        val isFollowingState = sheet.isFollowingState
        val vm = CommentaryPresenter.getCommentaryViewModelOf(presenter)
        val context = androidx.compose.ui.platform.LocalContext.current
        // Called with true and no commentary, unlike the per-item call, which passes false and the
        // commentary.
        val actions = vm.buildActions(context, true, null)

        // When no onSelect is given, a tap does nothing; otherwise it sends the section as the
        // target, together with the sheet's follow state.
        val onSelectCallback = {
            onSelect?.invoke(MentionTarget.Section(section), sheet.isFollowingState)
            Unit
        }
        // The follow tap opens the primary section link, and the section tap below opens the
        // secondary one; each is skipped if the links or that link is null.
        val onFollow = {
            val links = section.sectionLinks
            if (links != null) {
                val link = SectionLinks.primary(links)
                if (link != null) {
                    CommentaryPresenter.openValidSectionLink(presenter, link)
                }
            }
            Unit
        }
        val onSection = {
            val links = section.sectionLinks
            if (links != null) {
                val link = SectionLinks.secondary(links)
                if (link != null) {
                    CommentaryPresenter.openValidSectionLink(presenter, link)
                }
            }
            Unit
        }
        val onMention = { mention: com.flipboard.data.models.Mention ->
            CommentaryPresenter.onMentionClicked(presenter, mention, section.sectionLinks)
        }

        CommentaryHeaders.sectionItem(
            section,
            title,
            drawableRes,
            isLoading,
            isFollowing,
            isFollowingState,
            actions,
            onSelectCallback,
            onFollow,
            onSection,
            onMention
        )
    }
}
