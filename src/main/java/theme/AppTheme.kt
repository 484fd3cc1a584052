package theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import com.flipboard.ui.core.R

/** The app's look for its Compose screens: the brand's colour as the primary one, light text and icons at night. */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
  val colors = if (isSystemInDarkTheme()) darkColors(primary = colorResource(R.color.brand_red)) else lightColors(primary = colorResource(R.color.brand_red))
  MaterialTheme(colors = colors) { CompositionLocalProvider(LocalContentColor provides colors.onSurface, content = content) }
}

/** The app's text styles, used inside [AppTheme]. */
object AppTheme {
  object Typography {
    /** The text of a menu row. */
    @Composable
    fun menuItem(): TextStyle = MaterialTheme.typography.body1
  }
}
