package theme

import androidx.compose.material.MaterialTheme
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.flipboard.ui.core.R

/** The app's look for its Compose screens: the brand's colour as the primary one. */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
  MaterialTheme(colors = lightColors(primary = colorResource(R.color.brand_red)), content = content)
}
