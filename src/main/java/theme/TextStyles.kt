/*
 * Holds fixed Compose text styles; sizes are in sp, so they follow the user's font scale.
 */
package theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The app's text styles. */
object TextStyles {
  object Body {
    val normal = TextStyle(fontSize = 16.sp, lineHeight = 22.sp)
    val regular = TextStyle(fontSize = 14.sp, lineHeight = 20.sp)
    /**
     * Same size and line height as regular, only heavier.
     */
    val medium = TextStyle(fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.Medium)
  }

  object Heading {
    val section = TextStyle(fontSize = 18.sp, lineHeight = 24.sp, fontWeight = FontWeight.Bold)
    /**
     * Body.regular's metrics in bold.
     */
    val small = TextStyle(fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.Bold)
  }
}
