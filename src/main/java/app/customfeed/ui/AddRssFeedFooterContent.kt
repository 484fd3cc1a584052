/*
 * Draws the add-RSS-feed entry row as a lazy-list item, giving it the current add-feed state, the
 * prefilled URL and the submit callback it was built with.
 */
package app.customfeed.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AddRssFeedFooterContent(
    private val uiState: AddSourcesUiState,
    private val rssUrl: String,
    private val onRssFeedSubmitted: (String) -> Unit,
) {
    /**
     * Is an extension on LazyItemScope, so callers must bring it into scope with with() inside an
     * item block.
     */
    @Composable
    internal fun LazyItemScope.renderRssFeedFooter() {
        // Add RSS feed entry at the bottom of the RSS Feeds section
        AddRssEntryItem(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
            addRssFeedState = uiState.addRssFeedState.value,
            initialUrlEntry = rssUrl,
            onAddSubmitted = onRssFeedSubmitted,
        )
    }
}
