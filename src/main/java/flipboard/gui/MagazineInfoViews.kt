/*
 * Builds the magazine info screen from composables that mostly take plain data and callbacks and
 * hold no state. MagazineNotificationSection and ContributorsHeader are the exceptions: each gets
 * MagazineInfoViewModel through viewModel() and sends user changes to it. Edit mode is one
 * MutableState shared by two composables. ContributorsHeader flips it, and ContributorItem reads
 * it to decide whether a row gets a remove button. ContributorItem maps a Commentary onto the
 * general ContributorRow.
 */
package flipboard.gui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import com.flipboard.data.models.Commentary
import flipboard.core.R
import flipboard.gui.MagazineInfoViewModel.FollowState
import flipboard.gui.MagazineInfoViewModel.InviteState
import flipboard.model.Author
import flipboard.service.Section

// The parts of the magazine info dialog (MagazineInfoDialog).

/** Back on the start; Follow or Unfollow on the end, when the user may do either. */
@Composable
fun MagazineInfoTopBar(followState: FollowState, onBack: () -> Unit, onFollowClick: () -> Unit) {
  Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
    IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back_button)) }
    Spacer(Modifier.weight(1f))
    // Only Follow and Unfollow get a label; any other state, such as Owner, gives null, so no
    // button is drawn.
    val label = when (followState) {
      FollowState.Follow -> R.string.social_button_follow
      FollowState.Unfollow -> R.string.unfollow_button
      else -> null
    }
    label?.let { OutlinedButton(onFollowClick, Modifier.padding(end = 12.dp)) { Text(stringResource(it)) } }
  }
}

@Composable
fun MagazineInfoHeader(
  title: String,
  author: Author?,
  isAuthor: Boolean,
  contributors: List<Commentary>,
  currentUserCommentary: Commentary?,
  coverImage: String?,
) {
  Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
    // A plain grey shows while the cover loads and in its place when it fails.
    val coverPlaceholder = ColorPainter(colorResource(R.color.gray_light))
    // Without a cover URL no image slot is laid out at all, so the title moves up. The null
    // content description marks the image as decorative.
    coverImage?.let { AsyncImage(it, null, Modifier.fillMaxWidth().height(160.dp), placeholder = coverPlaceholder, error = coverPlaceholder) }
    Text(title, style = MaterialTheme.typography.h5)
    // Order decides the byline: being the author wins over being a contributor. For example, with
    // isAuthor false, no commentary for the user and an author with no display name, the byline is
    // null and no text is shown.
    val byline = when {
      isAuthor -> stringResource(R.string.magazine_info_you_are_author)
      currentUserCommentary != null -> stringResource(R.string.magazine_info_you_are_contributor)
      else -> author?.authorDisplayName?.let { stringResource(R.string.magazine_info_by_author, it) }
    }
    byline?.let { Text(it) }
  }
}

@Composable
fun MagazineDescription(description: String) {
  Text(description, Modifier.padding(vertical = 8.dp))
}

@Composable
fun MagazineOwnerActions(onEdit: () -> Unit, onInvite: () -> Unit) {
  // Both buttons take weight 1f, so they split the row's width equally around the 8dp gap.
  Row(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
    OutlinedButton(onEdit, Modifier.weight(1f)) { Text(stringResource(R.string.edit_magazine_title)) }
    Spacer(Modifier.size(8.dp))
    OutlinedButton(onInvite, Modifier.weight(1f)) { Text(stringResource(R.string.invite_button_title)) }
  }
}

/** A switch for the magazine's notifications; a change is saved through the dialog's view model. */
@Composable
fun MagazineNotificationSection(section: Section, notificationsEnabled: MutableState<Boolean>) {
  // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so under the same
  // owner this is the dialog's own view model.
  val viewModel: MagazineInfoViewModel = viewModel()
  Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
    // A section with no title is formatted with an empty string instead of null.
    Text(stringResource(R.string.magazine_info_notifications, section.title ?: ""), Modifier.weight(1f))
    // The switch only shows notificationsEnabled. A toggle goes to the view model and does not
    // write the state here, so the switch moves only when the state's owner updates it.
    Switch(notificationsEnabled.value, viewModel::onNotificationsToggleChanged)
  }
}

/**
 * The contributors' heading, with what the user may do about them: the owner edits the list (to
 * remove contributors), a contributor may leave (confirmed through the dialog's view model).
 */
@Composable
fun ContributorsHeader(
  followState: FollowState,
  inviteState: InviteState,
  contributors: List<Commentary>,
  section: Section,
  isEditMode: MutableState<Boolean>,
) {
  val viewModel: MagazineInfoViewModel = viewModel()
  Row(Modifier.fillMaxWidth().padding(top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
    Text(stringResource(R.string.magazine_info_contributors), Modifier.weight(1f), style = MaterialTheme.typography.subtitle1)
    // The owner sees Edit or Done only when there is at least one contributor to edit. The leave
    // button is considered only when that branch does not apply.
    if (followState == FollowState.Owner && contributors.isNotEmpty()) {
      // Flipping the shared state redraws every ContributorItem that reads it, showing or hiding
      // its remove button.
      TextButton({ isEditMode.value = !isEditMode.value }) {
        Text(stringResource(if (isEditMode.value) R.string.done_button else R.string.edit_button))
      }
    } else if (inviteState == InviteState.Leave) {
      // Tapping does not leave yet; it only raises the view model's confirmation flag.
      TextButton({ viewModel.setConfirmingLeave(true) }) { Text(stringResource(R.string.community_group_confirm_leave)) }
    }
  }
}

/** One person of the list: picture, name and subtitle, and a remove button when [removable]. */
@Composable
fun ContributorRow(
  name: String?,
  subtitle: String?,
  imageUrl: String?,
  removable: Boolean,
  showImage: Boolean,
  isLast: Boolean,
  clickable: Boolean,
  onClick: () -> Unit,
  onRemove: () -> Unit,
) {
  // When clickable is false, taps are ignored. Because clickable comes before padding, the touch
  // area includes the padding.
  Row(Modifier.fillMaxWidth().clickable(clickable, onClick = onClick).padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
    // The default avatar shows while the picture loads, when it fails, and when imageUrl is null.
    val avatar = painterResource(R.drawable.avatar_default)
    if (showImage) AsyncImage(imageUrl, null, Modifier.size(40.dp).clip(CircleShape), placeholder = avatar, error = avatar)
    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
      Text(name ?: "")
      subtitle?.let { Text(it, style = MaterialTheme.typography.caption) }
    }
    if (removable) TextButton(onRemove) { Text(stringResource(R.string.remove_button)) }
  }
  // Draws a divider between rows but not below the last one.
  if (!isLast) Divider()
}

/** A contributor other than the owner; removable in edit mode. */
@Composable
fun ContributorItem(
  commentary: Commentary,
  author: Author?,
  isLast: Boolean,
  isEditMode: MutableState<Boolean>,
  onClick: () -> Unit,
  onRemove: () -> Unit,
) {
  // A row is removable only in edit mode and when its userId differs from the author's. For
  // example, the author's own row never gets a remove button. With a null author, any commentary
  // whose userId is not null is removable.
  ContributorRow(
    commentary.authorDisplayName,
    null,
    commentary.authorImage?.url,
    isEditMode.value && commentary.userId != author?.userid,
    true,
    isLast,
    true,
    onClick,
    onRemove,
  )
}
