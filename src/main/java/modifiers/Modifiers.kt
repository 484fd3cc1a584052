package modifiers

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.flipboard.ui.core.R

/** A thin rounded border around the content. */
@Composable
fun Modifier.decorated(): Modifier = border(1.dp, colorResource(R.color.border_stroke), RoundedCornerShape(8.dp))

/** The spacing and least height of a source's tile in a grid. */
fun Modifier.feedItemSize(): Modifier = padding(4.dp).heightIn(min = 32.dp)
