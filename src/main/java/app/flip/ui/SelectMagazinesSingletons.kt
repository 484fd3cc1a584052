/*
 * Supplies fixed composable lambdas for the magazine selection screen's search field and its
 * empty-results row. Strings come from flipboard.core.R while colors come from
 * com.flipboard.ui.core.R, so both resource sets must hold the entries named here.
 */
package app.flip.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import flipboard.core.R
import theme.FlipTypography

/**
 * Composable lambdas used by the select magazines screen.
 */
object SelectMagazinesSingletons {

    /**
     * The title uses an explicit 14 sp size and 20 sp line height rather than a theme style.
     */
    val searchTitleLambda: @Composable (() -> Unit) = {
        Text(
            text = stringResource(R.string.add_more_search_title),
            style = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
        )
    }

    /**
     * Reuses the search title string as the icon's content description, so assistive tools read
     * the same words as the title.
     */
    val searchHintLambda: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = stringResource(R.string.add_more_search_title),
            tint = colorResource(com.flipboard.ui.core.R.color.text_primary),
        )
    }

    /**
     * Receives LazyItemScope so it can serve as a lazy list item; the box fills the width with 8
     * dp padding.
     */
    val noResultsLambda: @Composable (LazyItemScope.() -> Unit) = {
        Box(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
        ) {
            // Aligning to Center inside the full-width box centres the message across the row.
            Text(
                text = stringResource(R.string.no_results),
                modifier = Modifier.align(Alignment.Center),
                color = colorResource(com.flipboard.ui.core.R.color.text_tertiary),
                style = FlipTypography.Body.style,
            )
        }
    }
}
