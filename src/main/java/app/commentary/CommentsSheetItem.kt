/*
 * Renders the feed filter set for the filters held by its filter source, as a single lazy-list
 * item.
 */
package app.commentary

import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.LazyItemScope

/**
 * Receiver component for comments sheet item.
 */
internal class CommentsSheetItem(val filterSource: FilterSource) {
    @Composable
    fun LazyItemScope.renderItem() {
        FeedFilterSet(filterSource.filters)
    }
}
