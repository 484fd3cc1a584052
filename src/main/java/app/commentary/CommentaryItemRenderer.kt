/*
 * Draws one commentary row in a lazy list. The element at the index is read as a Commentary, and
 * display flags are derived from its service and the current user. These flags go, with four tap
 * callbacks, to FeedFilterSet.renderCommentaryItem. Follow status is kept in remembered Compose
 * state seeded from the presenter's view model, and the follow callback updates both.
 */
package app.commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.flipboard.data.models.Commentary
import flipboard.core.R
import flipboard.gui.section.FediverseOnboarding
import flipboard.service.FlipboardApp
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import sectionlinks.SectionLinks

/**
 * Renders commentary items in LazyItemScope.
 */
internal class CommentaryItemRenderer(
    private val commentaries: List<Any?>,
    private val showDivider: Boolean,
    private val presenter: CommentaryPresenter,
    private val onMentionSelect: (MentionTarget, Boolean) -> Unit
) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        // A null or non-Commentary element, or an index outside the list, throws here.
        val commentary = commentaries[index] as Commentary
        // Seeded only once: with no remember keys, recomposition keeps this state. A null id
        // throws.
        val followState = remember {
            val vm = CommentaryPresenter.getCommentaryViewModelOf(presenter)
            mutableStateOf(vm.isFollowing(commentary.id!!))
        }

        val service = commentary.service
        val isActivity = service == "activity"
        val app = FlipboardApp.getInstance()
        // True only for the "activity" service when the user has no fediverse account; the follow
        // tap then opens onboarding instead of following.
        val toggleEnabled = isActivity && !app.currentUser().hasFediverseAccount
        val toggleVisible = toggleEnabled
        // Null when the url is absent or is not a valid HTTP URL.
        val host = commentary.url?.toHttpUrlOrNull()?.host
        val copyText = app.serviceDisplayName(commentary.service, host)

        val drawableRes = if (isActivity) {
            R.drawable.ic_service_fediverse
        } else {
            null
        }

        val showMenuButton = isActivity && !app.currentUser().isActivityMenuHidden()
        val showFollowerCount = toggleEnabled
        val isCurrentlyFollowing = CommentaryPresenter.isToggleSet(followState)
        val vm = CommentaryPresenter.getCommentaryViewModelOf(presenter)
        val context = androidx.compose.ui.platform.LocalContext.current
        // Passes false and this commentary, while the header renderer passes true and no
        // commentary.
        val actions = vm.buildActions(context, false, commentary)

        val onSelect = {
            val mentionTarget = MentionTarget.Item(commentary, commentary.item)
            onMentionSelect(mentionTarget, toggleVisible)
            Unit
        }
        // Both updates negate the state as read before it changes. If it shows false,
        // setFollowed(id, true) runs first, and then the local state becomes true.
        val onFollow = {
            if (toggleEnabled) {
                val act = CommentaryPresenter.getActivity(presenter)
                FediverseOnboarding.show(act)
            } else {
                CommentaryPresenter.getCommentaryViewModelOf(presenter)
                    .setFollowed(commentary.id!!, !CommentaryPresenter.isToggleSet(followState))
                CommentaryPresenter.setToggleValue(followState, !CommentaryPresenter.isToggleSet(followState))
            }
            Unit
        }
        // Does nothing when the commentary has no section links or no primary link.
        val onSection = {
            commentary.sectionLinks?.let { links ->
                val link = SectionLinks.primary(links)
                if (link != null) CommentaryPresenter.openValidSectionLink(presenter, link)
            }
            Unit
        }
        val onMention = { mention: com.flipboard.data.models.Mention ->
            CommentaryPresenter.onMentionClicked(presenter, mention, commentary.sectionLinks)
            Unit
        }

        FeedFilterSet.renderCommentaryItem(
            commentary,
            copyText,
            drawableRes,
            showDivider,
            toggleVisible,
            showMenuButton,
            showFollowerCount,
            isCurrentlyFollowing,
            actions,
            onSelect,
            onFollow,
            onSection,
            onMention
        )
    }
}
