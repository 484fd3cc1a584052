/*
 * Lays out the magazine picker as one column. At the top is a bar with back and a sort toggle,
 * then the caption row if there is one, then a search field, then a lazy list. The list starts
 * with a "create" row, then holds the magazines or a no-results item. The screen doesn't filter or
 * sort: the query and the sort choice go out through callbacks, and the filtered list comes back
 * in through magazines.
 */
package app.flip.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.material.TextField
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import caption.FlipContent
import coil3.compose.AsyncImage
import com.flipboard.data.models.Magazine
import flipboard.core.R
import images.UserAvatar

/**
 * Chooses the magazine to flip into: the caption written so far (tap to edit it, clear to drop it),
 * a search, the sort order, "create a magazine", and the user's magazines.
 */
@Composable
fun MagazinePickerScreen(
  sortType: MagazinePickerViewModel.SortType,
  magazines: List<Magazine>,
  userDisplayName: String,
  avatarUrl: String?,
  content: FlipContent,
  onSearchQueryChanged: (String) -> Unit,
  onSortTypeChanged: (MagazinePickerViewModel.SortType) -> Unit,
  onMagazineSelected: (Magazine) -> Unit,
  onCreateMagazine: () -> Unit,
  onDismiss: () -> Unit,
  onEditorCompleted: () -> Unit,
  onBack: () -> Unit,
) {
  // Held here with remember, so the field shows each keystroke at once. The text goes when the
  // picker leaves composition.
  var query by remember { mutableStateOf("") }
  Column(Modifier.fillMaxSize()) {
    // The sort action steps to the next SortType in declaration order and wraps round. With Recent
    // and Title, Recent (0) goes to Title (1), and Title goes to (1 + 1) % 2 = 0, Recent.
    @Suppress("DEPRECATION")
    TopAppBar(
      title = { Text(stringResource(R.string.flip_into_magazine_title)) },
      navigationIcon = { IconButton(onBack) { Icon(Icons.Filled.ArrowBack, stringResource(R.string.back_button)) } },
      actions = {
        val next = MagazinePickerViewModel.SortType.entries.let { it[(sortType.ordinal + 1) % it.size] }
        TextButton({ onSortTypeChanged(next) }, colors = ButtonDefaults.textButtonColors(contentColor = LocalContentColor.current)) {
          // The label names the sort now in use, not the one a tap will choose.
          Text(stringResource(if (sortType == MagazinePickerViewModel.SortType.Recent) R.string.sort_recent else R.string.sort_title))
        }
      },
    )
    // A blank or whitespace-only caption hides the row. Tapping the row calls onDismiss, and the
    // clear button calls onEditorCompleted.
    if (content.text.isNotBlank()) {
      Row(Modifier.fillMaxWidth().clickable(onClick = onDismiss).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        UserAvatar(32.dp, userDisplayName, avatarUrl)
        Spacer(Modifier.width(8.dp))
        // weight(1f) lets long captions take the spare width, so the clear button stays at the
        // end.
        Text(content.text, Modifier.weight(1f))
        IconButton(onEditorCompleted) { Icon(Icons.Filled.Clear, stringResource(R.string.clear_caption)) }
      }
    }
    // Each change updates the local query first and then tells the caller. The field always shows
    // the local value.
    TextField(
      query,
      { query = it; onSearchQueryChanged(it) },
      Modifier.fillMaxWidth(),
      label = SelectMagazinesSingletons.searchTitleLambda,
      leadingIcon = SelectMagazinesSingletons.searchHintLambda,
      singleLine = true,
    )
    LazyColumn {
      item {
        // Always the first list item, with or without magazines. It has no picture, so the icon
        // leads the row.
        MagazineRow(stringResource(R.string.create_magazine_title), null, onCreateMagazine) { Icon(Icons.Filled.Add, null) }
      }
      // Keyed by remoteid, so rows keep their identity as the filter or sort reorders them.
      // LazyColumn throws if two keys are the same.
      items(magazines, key = { it.remoteid }) { magazine ->
        MagazineRow(magazine.title.orEmpty(), magazine.imageURL, { onMagazineSelected(magazine) })
      }
      // Shown whenever the list is empty, after a search with no match and when the user has no
      // magazines alike. It still comes after the create row.
      if (magazines.isEmpty()) item(content = SelectMagazinesSingletons.noResultsLambda)
    }
  }
}

@Composable
private fun MagazineRow(title: String, imageUrl: String?, onClick: () -> Unit, icon: @Composable () -> Unit = {}) {
  // 16dp at the sides and 12dp above and below. Padding after clickable makes the padded area
  // tappable.
  Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp, 12.dp), verticalAlignment = Alignment.CenterVertically) {
    icon()
    // A magazine with no imageURL gets no 40dp picture, so its title sits further left than the
    // others.
    imageUrl?.let { AsyncImage(it, contentDescription = null, modifier = Modifier.size(40.dp)) }
    Spacer(Modifier.width(12.dp))
    Text(title, style = MaterialTheme.typography.subtitle1)
  }
}
