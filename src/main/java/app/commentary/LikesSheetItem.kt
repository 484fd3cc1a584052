/*
 * Renders a header with the number of likes in the observed list. Because likes.value is read
 * inside composition, the header follows that state, and an empty list gives 0.
 */
package app.commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.flipboard.data.models.Commentary

/**
 * Receiver component for likes sheet item.
 */
internal class LikesSheetItem(val likes: State<List<Commentary>>) {
    @Composable
    fun LazyItemScope.renderItem() {
        LikesCountHeader(likes.value.size)
    }
}
