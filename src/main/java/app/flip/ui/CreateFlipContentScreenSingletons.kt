/*
 * Holds fixed composable lambdas for the create-flip content screen: a list spacer, an empty slot,
 * and sample renderings of caption, title-description, article, loading and error content. Each is
 * a val on an object, so it is built once and the same lambda instance is handed out on every use.
 */
package app.flip.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.lazy.LazyItemScope
import app.flip.ui.FlipContentState.ArticleState
import app.flip.ui.FlipContentState.CaptionState
import app.flip.ui.FlipContentState.TitleDescriptionState
import flipboard.core.R

/**
 * Composable lambdas used by the create-flip content screen and its previews.
 */
object CreateFlipContentScreenSingletons {
    
    /**
     * Takes a LazyItemScope receiver so it can be passed straight in as lazy list item content;
     * each use adds a fixed 12 dp vertical gap.
     */
    val spacerItemLambda: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(modifier = Modifier.height(12.dp))
    }

    /**
     * Emits nothing, for places where a composable slot must be filled but no content is wanted.
     */
    val emptyContentLambda: @Composable (() -> Unit) = { }

    /**
     * Sample caption state built from fixed literals; it differs from captionDisabledPreview only
     * in isLoading being true. The trailing {} is a no-op callback.
     */
    val captionEnabledPreview = @Composable {
        CaptionContent(
            CaptionState(
                copy = "",
                bottomBarTitle = "Caption",
                isLoading = true,
                magazineName = "Flip Name",
                author = "Author Name",
                avatarUrl = "",
                postUrl = "",
                imageUrl = "",
                lastUpdatedMillis = 0L,
            ),
            {},
        )
    }

    /**
     * Same as captionEnabledPreview except that isLoading is false, so the pair shows the caption
     * both ways.
     */
    val captionDisabledPreview = @Composable {
        CaptionContent(
            CaptionState(
                copy = "",
                bottomBarTitle = "Caption",
                isLoading = false,
                magazineName = "Flip Name",
                author = "Author Name",
                avatarUrl = "",
                postUrl = "",
                imageUrl = "",
                lastUpdatedMillis = 0L,
            ),
            {},
        )
    }

    /**
     * Sample title-description state, again fixed literals with lastUpdatedMillis at 0L and a
     * no-op callback.
     */
    val titleDescriptionPreview = @Composable {
        TitleDescriptionContent(
            TitleDescriptionState(
                title = "",
                bottomBarTitle = "Title",
                itemUrl = "Description",
                author = "Author",
                itemDomainHost = "",
                publisherName = "Publisher Name",
                publisherImage = "",
                lastUpdatedMillis = 0L,
            ),
            {},
        )
    }

    /**
     * Sample article state in the same pattern, carrying both title and subtitle fields.
     */
    val articlePreview = @Composable {
        ArticleContent(
            ArticleState(
                title = "",
                subtitle = "",
                bottomBarTitle = "Article Title",
                magazineName = "Flip Name",
                author = "Item Attribution",
                avatarUrl = "",
                postUrl = "",
                imageUrl = "",
                lastUpdatedMillis = 0L,
            ),
            {},
        )
    }

    val processingStatePreview = @Composable {
        // stringResource reads resources from the current composition, so the strings are resolved
        // inside the lambda each time it runs, not when the object is created.
        LoadingContent(
            title = stringResource(R.string.flip_compose_loading_state_processing_title),
            description = stringResource(R.string.flip_compose_loading_state_processing_description),
            {},
        )
    }

    /**
     * Shares its title resource with errorWebPreview; only the description differs.
     */
    val errorImagePreview = @Composable {
        LoadingErrorContent(
            title = stringResource(R.string.flip_compose_loading_state_error_title),
            description = stringResource(R.string.flip_compose_loading_state_error_image_description),
            {},
        )
    }  

    /**
     * Same LoadingContent layout as processingStatePreview, using the flip title and description
     * resources.
     */
    val flipLoadingPreview = @Composable {
        LoadingContent(
            title = stringResource(R.string.flip_compose_loading_state_flip_title),
            description = stringResource(R.string.flip_compose_loading_state_flip_description),
            {},
        )
    }

    val errorWebPreview = @Composable {
        LoadingErrorContent(
            title = stringResource(R.string.flip_compose_loading_state_error_title),
            description = stringResource(
                id = R.string.flip_compose_loading_state_error_web_description_format,
                "twitter.com",
            ),
            {},
        )
    }
}
