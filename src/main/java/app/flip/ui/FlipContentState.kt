/*
 * Three card states, one each for a caption, a title with its source, and an article. Each is laid
 * out by its own composable, and all three go through one private FlipCard that shows a picture, a
 * headline, a byline and a bottom bar title. The states carry more fields than the cards draw.
 * CaptionContent also puts a progress bar under its card while the flip is loading.
 */
package app.flip.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage

/** The cards that show a flip as it will appear in its magazine. */
sealed class FlipContentState {
  /**
   * Drawn with imageUrl as the picture, copy as the headline and "author · magazineName" as the
   * byline.
   */
  data class CaptionState(
    val copy: String, val bottomBarTitle: String, val isLoading: Boolean, val magazineName: String, val author: String,
    val avatarUrl: String, val postUrl: String, val imageUrl: String, val lastUpdatedMillis: Long,
  ) : FlipContentState()

  /**
   * The byline joins publisherName and itemDomainHost with " · ", so "News" and "site" give "News
   * · site".
   */
  data class TitleDescriptionState(
    val title: String, val bottomBarTitle: String, val itemUrl: String, val author: String, val itemDomainHost: String,
    val publisherName: String, val publisherImage: String, val lastUpdatedMillis: Long,
  ) : FlipContentState()

  /**
   * Uses the same byline as CaptionState, but title rather than copy is the headline.
   */
  data class ArticleState(
    val title: String, val subtitle: String, val bottomBarTitle: String, val magazineName: String, val author: String,
    val avatarUrl: String, val postUrl: String, val imageUrl: String, val lastUpdatedMillis: Long,
  ) : FlipContentState()
}

@Composable
fun CaptionContent(state: FlipContentState.CaptionState, onClick: () -> Unit) {
  FlipCard(state.imageUrl, state.copy, "${state.author} · ${state.magazineName}", state.bottomBarTitle, onClick)
  // CaptionContent has no container of its own, so the card and this bar go into whatever layout
  // the caller gives, one after the other.
  if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
}

@Composable
fun TitleDescriptionContent(state: FlipContentState.TitleDescriptionState, onClick: () -> Unit) =
  FlipCard(state.publisherImage, state.title, "${state.publisherName} · ${state.itemDomainHost}", state.bottomBarTitle, onClick)

@Composable
fun ArticleContent(state: FlipContentState.ArticleState, onClick: () -> Unit) =
  FlipCard(state.imageUrl, state.title, "${state.author} · ${state.magazineName}", state.bottomBarTitle, onClick)

@Composable
private fun FlipCard(imageUrl: String, title: String, byline: String, bottomBarTitle: String, onClick: () -> Unit) {
  // clickable comes before padding, so the 16dp padded edge is part of the tap target too.
  Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp)) {
    // An empty imageUrl leaves out the picture slot, and the card opens with the headline.
    if (imageUrl.isNotEmpty()) AsyncImage(imageUrl, contentDescription = null, modifier = Modifier.fillMaxWidth())
    Text(title, style = MaterialTheme.typography.h6)
    Text(byline, style = MaterialTheme.typography.body2)
    Text(bottomBarTitle, style = MaterialTheme.typography.caption)
  }
}
