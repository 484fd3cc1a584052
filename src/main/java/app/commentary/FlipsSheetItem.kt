/*
 * Renders a header with the number of flips in the observed list. Because flips.value is read
 * inside composition, the header follows that state, and an empty list gives 0.
 */
package app.commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.flipboard.data.models.Commentary

/**
 * Receiver component for flips sheet item.
 */
internal class FlipsSheetItem(val flips: State<List<Commentary>>) {
    @Composable
    fun LazyItemScope.renderItem() {
        FlipsCountHeader(flips.value.size)
    }
}
