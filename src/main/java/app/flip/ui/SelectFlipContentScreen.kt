/*
 * Lays out the content and caption steps as a top bar and a lazy list. The top bar title and the
 * submit label follow isAddCaption, and the back arrow shows only with showBackButton. The list
 * shows a leading spacer, then on the caption step the caption field and any mention suggestions.
 * Next comes the row for the content's kind, or the ways to add content when there is none and no
 * work is running. Last comes the status row. All state comes in as arguments and every action
 * goes out as a callback.
 */
package app.flip.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import caption.FlipContent
import com.flipboard.data.models.Mention
import flipboard.core.R
import images.UserAvatar
import mention.MentionDataSource

/**
 * Chooses the content to flip and writes its caption: the content (or the ways to add some: the
 * gallery, the camera, a link), its status, and on the caption step the caption field with mention
 * suggestions. Submit is enabled while the content is valid and nothing is loading.
 */
@Composable
fun SelectFlipContentScreen(
  uiState: CoreAction.UiState,
  targetServiceId: String,
  isAddCaption: Boolean,
  isContentValid: Boolean,
  isCameraAvailable: Boolean,
  isSearchingMentions: Boolean,
  userDisplayName: String,
  avatarUrl: String?,
  mentions: List<Mention>,
  showBackButton: Boolean,
  isLoading: Boolean,
  captionPlaceholder: () -> String?,
  textFieldValue: TextFieldValue,
  content: FlipContent,
  onTextChanged: (TextFieldValue) -> TextFieldValue,
  onMentionSelected: (Mention) -> Unit,
  onAccountChecked: () -> Unit,
  onGallery: () -> Unit,
  onCamera: () -> Unit,
  onAddFromLink: () -> Unit,
  onBack: () -> Unit,
  onClearStatus: () -> Unit,
  onSubmit: () -> Unit,
) {
  // A State is handed on rather than the string, so whoever reads it later sees the current
  // mentions. The LaunchedEffect below reruns only when the text changes, not when only the cursor
  // or selection moves. It also runs once on first composition.
  val mentionsString = rememberUpdatedState(content.mentionsString)
  // Each edit that leaves no mention pending closes the suggestions.
  LaunchedEffect(textFieldValue.text) { onAccountChecked() }
  Column(Modifier.fillMaxSize()) {
    @Suppress("DEPRECATION")
    TopAppBar(
      title = { Text(stringResource(if (isAddCaption) R.string.flip_add_caption_title else R.string.flip_choose_content_title)) },
      navigationIcon = if (showBackButton) {
        { IconButton(onBack) { Icon(Icons.Filled.ArrowBack, stringResource(R.string.back_button)) } }
      } else {
        // With no navigation icon, the bar has no back arrow.
        null
      },
      actions = {
        TextButton(onSubmit, enabled = isContentValid && !isLoading, colors = ButtonDefaults.textButtonColors(contentColor = LocalContentColor.current)) {
          // "Next" on the caption step, "Flip" otherwise.
          Text(stringResource(if (isAddCaption) R.string.next_button else R.string.flip_button))
        }
      },
    )
    // Called on every recomposition. A null result shows nothing.
    captionPlaceholder()?.let { Text(it, Modifier.padding(16.dp, 8.dp), style = MaterialTheme.typography.caption) }
    LazyColumn(Modifier.fillMaxWidth()) {
      // Always the first item, whatever the state.
      item(content = CreateFlipContentScreenSingletons.spacerItemLambda)
      val state = uiState.content
      // The caption step without content shows no caption field, only the rows below.
      if (isAddCaption && state != null) {
        item {
          // The lambda gives back a composable, which is applied to this item's scope. Each edit
          // goes to onTextChanged, and its returned value is the lambda's result.
          CaptionFieldLambda(userDisplayName, "", state, targetServiceId, MentionDataSource(mentionsString), textFieldValue) { onTextChanged(it) }(this)
        }
        if (isSearchingMentions) {
          // Keyed by username. Two mentions with the same username would make LazyColumn throw.
          items(mentions, key = { it.username }) { mention ->
            ItemRow {
              Row(Modifier.fillMaxWidth().clickable { onMentionSelected(mention) }, verticalAlignment = Alignment.CenterVertically) {
                UserAvatar(32.dp, mention.displayName, null)
                Spacer(Modifier.width(8.dp))
                // Reads as the display name, then the username with "@", for example "Ann @ann".
                Text("${mention.displayName} @${mention.username}")
              }
            }
          }
        }
      }
      // The content row's click does nothing here. Only the Preview row is wrapped in ItemRow's
      // padding.
      when (state) {
        is ContentState.Preview -> item { ItemRow { PreviewSectionRowLambda(state) {}(this) } }
        is ContentState.Image -> item { ImageSectionLambda(state) {}(this) }
        is ContentState.Link -> item { LinkSectionLambda(state) {}(this) }
        is ContentState.Url -> item { UrlSectionLambda(state) {}(this) }
        // The ways to add content show only with no content and no status. While an image is
        // processing, or after it failed, only the status row shows.
        null -> if (uiState.status == CoreAction.Status.None) {
          item { SourceRow(stringResource(R.string.flip_add_from_gallery), onGallery) }
          // Left out on devices with no camera.
          if (isCameraAvailable) item { SourceRow(stringResource(R.string.flip_add_from_camera), onCamera) }
          item { SourceRow(stringResource(R.string.flip_add_from_link), onAddFromLink) }
        }
      }
      // The status row comes after the content row. A tap on it calls onClearStatus.
      when (val status = uiState.status) {
        CoreAction.Status.Processing -> item { LoadingStateLambda(onClearStatus)(this) }
        CoreAction.Status.Flipping -> item { FlipLoadingStateLambda(onClearStatus)(this) }
        CoreAction.Status.ImageError -> item { ErrorStateLambda(onClearStatus)(this) }
        is CoreAction.Status.WebError -> item { WebErrorStateLambda(ContentState.Web(status.url), onClearStatus)(this) }
        // Nothing is added when no work is running.
        CoreAction.Status.None -> Unit
      }
    }
  }
}

@Composable
private fun SourceRow(title: String, onClick: () -> Unit) {
  // The click is on the full-width Text, so ItemRow's padding around it doesn't respond to taps.
  ItemRow { Text(title, Modifier.fillMaxWidth().clickable(onClick = onClick), style = MaterialTheme.typography.subtitle1) }
}
