/*
 * Holds the observable state of a magazine info screen and the actions it offers: following,
 * inviting, leaving, removing contributors and toggling notifications. setSection must run first,
 * because it resolves magazineTarget and sectionTarget. refreshMagazine,
 * removeContributorFromSection and onNotificationsToggleChanged read those targets and do nothing
 * while they are null. refreshMagazine reloads the title, cover, description and contributor list
 * from magazineRepository, then recomputes the invite state. followState and inviteState are
 * derived values, rebuilt from isAuthor, isFollowing, canFollow, isContributor and any stored
 * invite.
 */
package flipboard.gui

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import core.CoreMagazineRepository
import db.MagazineRepository
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.section.SectionMenus
import flipboard.model.Author
import flipboard.model.invalidInvite
import flipboard.service.FlipboardApp
import flipboard.service.Section
import flipboard.service.ServiceManager
import flipboard.toolbox.usage.UsageEvent
import invites.InviteRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import mappers.CommentaryMapper
import navigation.ActivityLaunchers
import toast.ToastHelper
import usage.SectionUsageTracker

class MagazineInfoViewModel(
    val magazineRepository: MagazineRepository,
    private val coreMagazineRepository: CoreMagazineRepository,
    val openSectionLink: (context: Context, sectionLink: ValidSectionLink, referringSource: String) -> Unit,
) : ViewModel() {
    /**
     * Filled by fetchMagazineTarget inside setSection's coroutine and null until then. A magazine
     * lookup that fails leaves it null for good, which silently disables refresh and contributor
     * removal.
     */
    val magazineTarget = MutableStateFlow<String?>(null)
    /**
     * Holds the "auth/"-prefixed form of the section's remote id. It keys both the invite lookup
     * and the notification setting.
     */
    val sectionTarget = mutableStateOf<String?>(null)

    val title = MutableStateFlow("")
    val coverImage = MutableStateFlow<String?>(null)
    val description = MutableStateFlow("")
    val canFollow = MutableStateFlow(false)
    val isAuthor = MutableStateFlow(false)
    val isFollowing = MutableStateFlow(false)
    /**
     * Always assigned together with currentContributor in applyContributors, and true exactly when
     * currentContributor is non-null.
     */
    val isContributor = MutableStateFlow(false)
    val contributors = MutableStateFlow<List<Commentary>>(emptyList())
    /**
     * Holds the entry in contributors whose userId equals the signed-in user's uid, or null if the
     * user is not listed.
     */
    val currentContributor = MutableStateFlow<Commentary?>(null)
    val author = MutableStateFlow<Author?>(null)
    /**
     * Derived by the private followState function, so it should be recomputed whenever isAuthor,
     * isFollowing or canFollow changes.
     */
    val followState = MutableStateFlow(FollowState.None)
    val inviteState = MutableStateFlow(InviteState.None)
    val pendingContributor = mutableStateOf<Commentary?>(null)

    /**
     * The two confirmation flags are reachable only through the setter and getter pairs below.
     */
    private val confirmingRemoval = mutableStateOf(false)

    private val confirmingLeave = mutableStateOf(false)

    val notificationsEnabled = mutableStateOf(false)

    fun openMagazineActivity(
        activity: FlipboardActivity,
        section: Section,
        activityResultLauncher: ActivityResultLauncher<Intent>
    ) {
        // The intent is launched only when the signed-in user owns a magazine matching the
        // section's magazineTarget; otherwise the call does nothing.
        val magazine = FlipboardApp.getInstance().user.findMagazineByTarget(section.meta.magazineTarget)
        if (magazine != null) {
            val intent = ActivityLaunchers.createMagazineIntent(activity, section, magazine, UsageEvent.MethodEventData.magazine_view, UsageEvent.MethodEventData.magazine_view.name)
            activityResultLauncher.launch(intent)
        }
    }

    fun setConfirmingLeave(newValue: Boolean) {
        confirmingLeave.value = newValue
    }

    fun isConfirmingLeave(): Boolean {
        return confirmingLeave.value
    }

    fun setConfirmingRemoval(newValue: Boolean) {
        confirmingRemoval.value = newValue
    }
    fun isConfirmingRemoval(): Boolean {
        return confirmingRemoval.value
    }

    fun removeContributor(section: Section, contributorToRemove: Commentary?) {
        // A null contributor or a null userId ends the call without any feedback.
        if (contributorToRemove != null) {
            contributorToRemove.userId?.let {
                removeContributorFromSection(section, it)
            }
        }
    }

    fun setSection(section: Section) {
        viewModelScope.launch {
            val authTarget = toAuthTarget(section)
            val user = FlipboardApp.getInstance().user

            // The order matters: the three flags are set before followState is derived, and
            // applyContributors runs before inviteState because inviteState reads isContributor.
            magazineTarget.value = fetchMagazineTarget(section)
            sectionTarget.value = authTarget
            title.emit(section.title ?: "")
            coverImage.emit(section.coverImageUrl)
            description.emit(section.sectionInfo.description ?: "")
            isAuthor.value = section.isAuthor(user)
            isFollowing.value = section.isFollowing()
            canFollow.value = section.canFollow(user)
            followState.emit(followState(isAuthor.value, isFollowing.value, canFollow.value))
            // A section with no contributors yields an empty list, so isContributor becomes false.
            applyContributors(section.magazineContributors ?: emptyList(), user.uid)
            inviteState.emit(inviteState(isAuthor.value, sectionTarget.value, isContributor.value))
            author.value = buildAuthor(section)


            // Reads the saved notification flag for the auth target, not for the magazine target.
            notificationsEnabled.value = coreMagazineRepository.isNotificationsEnabled(authTarget)
        }
    }

    private fun buildAuthor(section: Section): Author {
        val author = Author()
        author.authorDisplayName = section.meta.authorDisplayName
        author.userid = section.authorUserId
        author.authorImage = section.meta.authorImage
        author.authorUsername = section.meta.authorUsername
        return author
    }

    /**
     * Prefers section.meta.magazineTarget. If that is null, it falls back to the user's magazine
     * whose remote id equals the auth target, and returns null when neither exists.
     */
    private suspend fun fetchMagazineTarget(section: Section): String? {
        var magazineTarget = section.meta.magazineTarget
        if (magazineTarget == null) {
            val authTarget = toAuthTarget(section)
            val user = FlipboardApp.getInstance().user
            magazineTarget = user.findMagazineByRemoteId(authTarget)?.magazineTarget
        }
        return magazineTarget
    }

    // The auth target is the section's remote id with an "auth/" prefix.
    private fun toAuthTarget(section: Section): String {
        // Worked example: a remoteId of "123" becomes "auth/123", while "auth/123" is returned
        // unchanged.
        return if (!section.remoteId.startsWith("auth/")) {
            "auth/" + section.remoteId
        } else {
            section.remoteId
        }
    }

    fun followSection(section: Section) {
        val user = FlipboardApp.getInstance().user
        user.followSection(
            section,
            true,
            true,
            UsageEvent.MethodEventData.magazine_view.name,
            null,
            null,
            section.remoteId,
            null
        )
        // The state flips to Unfollow straight after the call returns, without waiting on any
        // result from user.followSection.
        followState.value = FollowState.Unfollow
    }

    fun unfollowSection(section: Section) {
        val user = FlipboardApp.getInstance().user
        user.unfollowSection(
            section,
            true,
            UsageEvent.MethodEventData.magazine_view.name,
            null,
            null
        )
        // Mirrors followSection: the button state becomes Follow as soon as the unfollow call
        // returns.
        followState.value = FollowState.Follow
    }

    private fun removeContributorFromSection(section: Section, ssoId: String) {
        // A no-op until setSection has resolved a non-null magazineTarget. The magazine is
        // refetched only on success; a failure is told in a toast.
        magazineTarget.value?.let { magazineToRemoveFrom ->
            section.removeContributor(
                magazineToRemoveFrom,
                ssoId,
                object : ServiceManager.ServiceResultListener<Map<String, Any>> {
                    override fun onSuccess(statusResponse: Map<String, Any>?) {
                        // Refetching on success keeps the contributor list and the invite state
                        // current after a removal or a leave.
                        refreshMagazine()
                    }

                    override fun onError(errorMessage: String?) {
                        ToastHelper.showToast(FlipboardApp.getInstance(), R.string.something_wrong_error_message)
                    }

                })
        }

    }

    fun refreshMagazine() {
        viewModelScope.launch {
            // If getMagazine returns null, nothing changes. Otherwise the title is always
            // overwritten, with "" when it is null, while the cover and description change only
            // when they are non-null.
            magazineTarget.value?.let {
                magazineRepository.getMagazine(
                    it
                )?.also { magazineInfo ->
                    title.value = magazineInfo.title ?: ""
                    magazineInfo.image?.image?.let { image -> coverImage.emit(image) }
                    magazineInfo.description?.also { description ->
                        this@MagazineInfoViewModel.description.emit(description)
                    }
                    val user = FlipboardApp.getInstance().user
                    val contributorsFromNetwork = magazineRepository.getContributors(
                        it,
                    )

                    // isAuthor is not recomputed here, so only contributor-driven states change on
                    // a refresh.
                    applyContributors(contributorsFromNetwork, user.uid)

                    inviteState.emit(inviteState(isAuthor.value, sectionTarget.value, isContributor.value))
                }
            }

        }
    }

    /**
     * Maps each model Commentary to the data Commentary through CommentaryMapper. For example,
     * with current uid "7" and contributors with userIds "3" and "7", currentContributor becomes
     * the second entry and isContributor becomes true.
     */
    private suspend fun applyContributors(
        magazineContributors: List<flipboard.model.Commentary>,
        currentUserId: String,
    ) {
        val mapped = magazineContributors.map(CommentaryMapper::toCommentary)
        contributors.value = mapped
        currentContributor.value = contributors.value.firstOrNull { it.userId == currentUserId }
        isContributor.value = currentContributor.value != null
    }

    fun onNotificationsToggleChanged(enabled: Boolean) {
        // The local flag flips immediately for the UI. Persisting it is launched separately and is
        // skipped when sectionTarget is still null.
        this.notificationsEnabled.value = enabled

        viewModelScope.launch {
            sectionTarget.value?.also {
                coreMagazineRepository.setNotificationsEnabled(
                    enabled,
                    listOf(it)
                )
            }

        }
    }

    fun inviteContributors(activity: FlipboardActivity, section: Section) {
        // After the invite flow calls back, the magazine is reloaded so new contributors appear.
        SectionMenus.inviteContributors(
            activity,
            section,
            toAuthTarget(section),
        ) {
            refreshMagazine()
        }
    }

    fun openMagazineSettings(activity: FlipboardActivity, section: Section) {
        SectionUsageTracker.openMagazineSettings(
            activity,
            section,
            null,
            UsageEvent.MethodEventData.magazine_view.name
        )
    }

    /**
     * Passes the raw meta.magazineTarget, so the value may be null for sections whose meta lacks
     * it.
     */
    fun logMagazineView(activity: FlipboardActivity, section: Section) {
        SectionUsageTracker.logMagazineView(
            activity,
            section,
            UsageEvent.MethodEventData.magazine_view,
            UsageEvent.MethodEventData.magazine_view.name,
            section.meta.magazineTarget
        )
    }

    private fun followState(isOwner: Boolean, isFollowing: Boolean, canFollow: Boolean): FollowState {
        // The branches are checked in order. An owner who also follows gets Owner, and a follower
        // who could not follow again still gets Unfollow.
        return when {
            isOwner -> FollowState.Owner
            isFollowing -> FollowState.Unfollow
            canFollow -> FollowState.Follow
            else -> FollowState.None
        }
    }

    private fun inviteState(isOwner: Boolean, sectionTarget: String?, isContributor: Boolean): InviteState {
        // A stored invite counts only when it is non-null and not the invalidInvite sentinel.
        val invite = InviteRepository.getInstance().getInvite(sectionTarget)
        // Owner comes first, then a valid pending invite, then contributor status. A contributor
        // who also has a valid invite therefore sees Verify, not Leave.
        return when {
            isOwner -> InviteState.InviteOthers
            invite != null && invite != invalidInvite -> InviteState.Verify
            isContributor -> InviteState.Leave
            else -> InviteState.None
        }
    }

    fun leaveMagazine(section: Section) {
        // Leaving is removing the user's own uid as a contributor. It shares the same null-target
        // no-op and the same refresh-on-success path.
        val user = FlipboardApp.getInstance().user
        val userId = user.uid
        removeContributorFromSection(section, userId)
    }

    /**
     * Selects which invite-related action the screen offers, as chosen by inviteState.
     */
    enum class InviteState {
        InviteOthers,
        Leave,
        Verify,
        None
    }

    /**
     * Selects the follow button's role: Follow and Unfollow name the action offered, Owner marks
     * the author, and None shows nothing.
     */
    enum class FollowState {
        Follow,
        Unfollow,
        Owner,
        None
    }
}
