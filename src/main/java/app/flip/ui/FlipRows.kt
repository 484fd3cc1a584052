/*
 * Shared list rows for the flip screens. ItemRow gives a row its padding, and the other rows bring
 * none of their own. The status rows pass a spinner or a warning icon into StateContent. The
 * content rows map each ContentState kind onto ContentRow, and ContentRow drops any part that is
 * null.
 */
package app.flip.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage

/** A full-width row of the flip screens' lists. */
@Composable
fun ItemRow(content: @Composable RowScope.() -> Unit) {
  // Adds 16dp at the sides and 8dp above and below, with children centred vertically.
  Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, content = content)
}

/**
 * Just forwards to LoadingContent, under a name for list rows.
 */
@Composable
fun LoadingStateRow(title: String, description: String, onClick: () -> Unit) = LoadingContent(title, description, onClick)

/**
 * Just forwards to LoadingErrorContent.
 */
@Composable
fun ErrorStateRow(title: String, description: String, onClick: () -> Unit) = LoadingErrorContent(title, description, onClick)

/** Work in progress: a spinner beside its title and description. */
@Composable
fun LoadingContent(title: String, description: String, onClick: () -> Unit) {
  // The spinner is fixed at 24dp, so it fills the same slot the warning icon takes.
  StateContent(title, description, onClick) { CircularProgressIndicator(Modifier.size(24.dp)) }
}

/** Work that failed: a warning beside its title and description. */
@Composable
fun LoadingErrorContent(title: String, description: String, onClick: () -> Unit) {
  // Tinted with the theme's error colour.
  StateContent(title, description, onClick) { Icon(Icons.Default.Warning, contentDescription = null, tint = MaterialTheme.colors.error) }
}

@Composable
private fun StateContent(title: String, description: String, onClick: () -> Unit, icon: @Composable () -> Unit) {
  // The whole row is one tap target that calls onClick. The caller gives it its padding.
  Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
    icon()
    Spacer(Modifier.width(12.dp))
    Column {
      Text(title, style = MaterialTheme.typography.subtitle1)
      Text(description, style = MaterialTheme.typography.body2)
    }
  }
}

/**
 * When title or author is missing, the URL takes its place. A preview with neither shows its URL
 * on both lines.
 */
@Composable
fun PreviewSection(state: ContentState.Preview, onClick: () -> Unit) =
  ContentRow(state.imageUrl, state.title ?: state.url, state.author ?: state.url, onClick)

/**
 * When the state is also an ImageWithText, its text is the title. Any other image shows only its
 * picture.
 */
@Composable
fun ImageSection(state: ContentState.Image, onClick: () -> Unit) =
  ContentRow(state.url, (state as? ContentState.ImageWithText)?.text, null, onClick)

/**
 * A link with no title shows its URL twice, as title and as subtitle.
 */
@Composable
fun LinkSection(state: ContentState.Link, onClick: () -> Unit) = ContentRow(null, state.title ?: state.url, state.url, onClick)

/**
 * Only the URL shows, with no picture or subtitle.
 */
@Composable
fun UrlSection(state: ContentState.Url, onClick: () -> Unit) = ContentRow(null, state.url, null, onClick)

@Composable
private fun ContentRow(imageUrl: String?, title: String?, subtitle: String?, onClick: () -> Unit) {
  Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
    // A null picture takes no space, but the 12dp spacer is still placed, so text rows start 12dp
    // in.
    imageUrl?.let { AsyncImage(it, contentDescription = null, modifier = Modifier.size(64.dp)) }
    Spacer(Modifier.width(12.dp))
    Column {
      title?.let { Text(it, style = MaterialTheme.typography.subtitle1) }
      subtitle?.let { Text(it, style = MaterialTheme.typography.body2) }
    }
  }
}
