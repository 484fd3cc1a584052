/*
 * Shows a magazine's details in a Compose dialog fragment: its header, description, owner actions,
 * notification settings and contributor list, plus confirmation dialogs for removing a contributor
 * or leaving the magazine. The Section travels as JSON in the fragment arguments, written by
 * newInstance and parsed lazily, then handed to the view model in onCreate. The content collects
 * the view model's state flows and recomposes on every change, and each user action calls back
 * into the view model with that same section. Contributor removal goes through shared state: a row
 * stores its contributor in currentContributor, and a flag then reveals the dialog that reads it.
 */
package flipboard.gui

import android.app.Activity
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.flipboard.data.models.ValidSectionLink
import core.CoreMagazineRepository
import db.MagazineRepository
import dialogs.ConfirmationDialog
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.json.JsonUtil
import flipboard.model.toValidSectionLink
import flipboard.service.Section
import settings.NotificationSettings

class MagazineInfoDialog : BaseDialogFragment() {
    /**
     * Parsed on first access from the "section" argument written by newInstance; if that argument
     * is missing, the !! throws, so the fragment must be built through newInstance or given the
     * same key.
     */
    private val section by lazy { JsonUtil.fromJson(requireArguments().getString("section")!!.toByteArray(), Section::class.java) }
    /**
     * Scoped to this fragment by viewModels. The factory creates one MagazineRepository and passes
     * it twice, as the repository and through its open reference, so data access and link opening
     * share one instance.
     */
    private val viewModel: MagazineInfoViewModel by viewModels {
        viewModelFactory { initializer { MagazineRepository().let { MagazineInfoViewModel(it, CoreMagazineRepository(), it::open) } } }
    }

    /**
     * Registered as a property initializer, so it is set up before the fragment is created, which
     * the Activity Result API requires. The launcher is handed to the view model when the owner
     * opens the magazine screen, so that screen's result arrives here.
     */
    private val activityResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only a RESULT_OK return reloads the magazine; a cancelled or failed return leaves
            // the shown data as it was.
            viewModel.refreshMagazine()
        }
    }

    override val dialogContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(com.flipboard.ui.core.R.color.surface_secondary)),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Each collectAsState subscribes to one flow; reading its value here makes this Column
            // recompose whenever that flow emits.
            val title = viewModel.title.collectAsState().value
            val coverImage = viewModel.coverImage.collectAsState().value
            val description = viewModel.description.collectAsState().value
            val contributors = viewModel.contributors.collectAsState().value
            val followState = viewModel.followState.collectAsState().value
            val inviteState = viewModel.inviteState.collectAsState().value
            val author = viewModel.author.collectAsState().value
            val isAuthor = viewModel.isAuthor.collectAsState().value
            val currentUserCommentary = viewModel.currentContributor.collectAsState().value
            val notificationsEnabled = viewModel.notificationsEnabled
            // Shared by ContributorsHeader and every ContributorItem, so one toggle switches all
            // rows into edit mode. It survives recomposition but, being only remembered, not a
            // configuration change.
            val isEditMode = remember { mutableStateOf(false) }

            MagazineInfoTopBar(
                followState,
                { dialog?.onBackPressed() },
                {
                    // Only Follow and Unfollow trigger an action; any other state, such as Owner,
                    // leaves the button inert.
                    when (followState) {
                        MagazineInfoViewModel.FollowState.Follow -> viewModel.followSection(section)
                        MagazineInfoViewModel.FollowState.Unfollow -> viewModel.unfollowSection(section)
                        else -> { /* No action needed for other states */ }
                    }
                }
            )
            MagazineInfoHeader(title, author, isAuthor, contributors, currentUserCommentary, coverImage)

            Column(
                modifier = Modifier
                    .background(colorResource(com.flipboard.ui.core.R.color.surface_secondary))
                    .fillMaxWidth()
                    .weight(1f)
            ) {
                // Items are added conditionally, and each has a fixed key, so the list keeps item
                // identity when a section such as the description appears or disappears.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp)
                ) {
                    if (description.isNotEmpty()) {
                        item(key = "description") {
                            MagazineDescription(description)
                        }
                    }
                    // Edit and invite actions are shown only while the view model reports the
                    // Owner state.
                    if (followState == MagazineInfoViewModel.FollowState.Owner) {
                        item(key = "ownerActions") {
                            MagazineOwnerActions(
                                {
                                    activity?.let {
                                        // The host activity is cast to FlipboardActivity, which
                                        // assumes the dialog is hosted by one; a null activity, as
                                        // when detached, skips the call.
                                        viewModel.openMagazineActivity(it as FlipboardActivity, section, activityResultLauncher)
                                    }
                                },
                                {
                                    activity?.let {
                                        viewModel.inviteContributors(it as FlipboardActivity, section)
                                    }
                                }
                            )
                        }
                    }
                    // The notification section is added only where NotificationSettings reports
                    // support.
                    if (NotificationSettings.isSupported()) {
                        item(key = "notificationSection") {
                            MagazineNotificationSection(section, notificationsEnabled)
                        }
                    }
                    item(key = "contributorHeader") {
                        ContributorsHeader(followState, inviteState, contributors, section, isEditMode)
                    }
                    // The author row is added only when the view model has loaded an author.
                    if (author != null) {
                        item(key = "ownerItem") {
                            val imageUrl = author.authorImage?.largestAvailableUrl
                            ContributorRow(
                                author.authorDisplayName,
                                null,
                                imageUrl,
                                false,
                                true,
                                contributors.isEmpty(),
                                true,
                                {
                                    // Opens the profile link from the section's metadata; when
                                    // there is none, openValidSectionLink receives null and does
                                    // nothing.
                                    val profileSectionLink = section.meta.profileSectionLink
                                    openValidSectionLink(profileSectionLink?.toValidSectionLink())
                                },
                                {}
                            )
                        }
                    }
                    // Contributors are keyed by their id so that removals keep item state stable;
                    // one without an id by its place
                    itemsIndexed(contributors, key = { index, item -> item.id ?: index }) { index, commentary ->
                        ContributorItem(
                            commentary,
                            author,
                            index == contributors.lastIndex,
                            isEditMode,
                            {
                                // Opens the contributor's first profile link; a contributor with
                                // no links or no profile link yields null, and nothing opens.
                                openValidSectionLink(commentary.sectionLinks?.firstOrNull { it.isProfile })
                            },
                            {
                                // The contributor is stored before confirmingRemoval is raised, so
                                // the confirmation dialog it shows already has a name to
                                // display and a target to remove.
                                viewModel.currentContributor.value = commentary
                                viewModel.setConfirmingRemoval(true)
                            }
                        )
                    }
                    // Keeps 16 dp of space below the last row.
                    item(key = "bottomSpacer") {
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                }
            }

            // Both dialogs are always composed here, but each is shown only while its view model
            // flag is set.
            displayConfirmRemoveContributorDialog()
            // An untitled section gives an empty name in the leave message.
            displayConfirmLeaveMagazineDialog(section.title ?: "")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs once per fragment creation and is the first access to section, so the JSON is
        // parsed here before any content draws.
        viewModel.setSection(section)
    }

    /**
     * Returns quietly when the fragment is detached or the link is null; otherwise the shared
     * repository opens it, tagged "magazine_view".
     */
    private fun openValidSectionLink(link: ValidSectionLink?) {
        val context = context ?: return
        link?.let {
            viewModel.magazineRepository.open(context, it, "magazine_view")
        }
    }

    @Composable
    private fun displayConfirmLeaveMagazineDialog(name: String) {
        // confirmingLeave alone controls whether the leave-magazine dialog is visible.
        AnimatedVisibility(visible = viewModel.isConfirmingLeave()) {
            // Confirming leaves the magazine and then clears the flag, while dismissing only
            // clears the flag and changes nothing.
            ConfirmationDialog(
                onDismissRequest = {
                    viewModel.setConfirmingLeave(false)
                },
                confirmButtonText = stringResource(R.string.community_group_confirm_leave),
                onConfirmClick = {
                    viewModel.leaveMagazine(section)
                    viewModel.setConfirmingLeave(false)
                },
                dismissButtonText = stringResource(R.string.cancel_button),
                icon = {
                    Icon(Icons.Default.Warning, contentDescription = null)
                },
                text = {
                    Text(stringResource(R.string.community_group_leave_dialog_message, name))
                }
            )
        }
    }

    @Composable
    private fun displayConfirmRemoveContributorDialog() {
        // confirmingRemoval alone controls whether the remove dialog is visible. Dismissing it only
        // hides it, while the cancel button also clears the chosen contributor.
        AnimatedVisibility(visible = viewModel.isConfirmingRemoval()) {
            // Confirming removes whichever contributor the row stored in currentContributor, then
            // hides the dialog.
            ConfirmationDialog(
                onDismissRequest = {
                    viewModel.setConfirmingRemoval(false)
                },
                confirmButtonText = stringResource(R.string.remove_button),
                onConfirmClick = {
                    viewModel.removeContributor(section, viewModel.currentContributor.value)
                    viewModel.setConfirmingRemoval(false)
                },
                dismissButtonText = stringResource(R.string.cancel_button),
                onDismissButtonClick = {
                    viewModel.currentContributor.value = null
                },
                icon = {
                    Icon(Icons.Default.Warning, contentDescription = null)
                },
                text = {
                    Text(
                        stringResource(
                            R.string.magazine_info_remove_contributor_confirmation_message,
                            viewModel.currentContributor.value?.authorDisplayName ?: ""
                        )
                    )
                }
            )
        }
    }

    companion object {
        /**
         * Serialises the section to JSON under the "section" key, the same key the lazy section
         * property reads back.
         */
        fun newInstance(section: Section): MagazineInfoDialog {
            return MagazineInfoDialog().apply { arguments = bundleOf("section" to JsonUtil.toJson(section)) }
        }
    }
}
