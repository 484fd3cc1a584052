/*
 * Holds fixed Compose text styles in sp. The names match theme.TextStyles but the values differ:
 * Body.regular is 16 sp here and 14 sp there.
 */
package typography

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The app's text styles. */
object TextStyles {
  object Body {
    val regular = TextStyle(fontSize = 16.sp, lineHeight = 22.sp)
    val small = TextStyle(fontSize = 13.sp, lineHeight = 18.sp)
    val medium = TextStyle(fontSize = 15.sp, lineHeight = 20.sp)
    val secondary = TextStyle(fontSize = 12.sp, lineHeight = 16.sp)
  }

  object Title {
    val medium = TextStyle(fontSize = 18.sp, lineHeight = 24.sp, fontWeight = FontWeight.Bold)
    val small = TextStyle(fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.Bold)
  }

  object Section {
    /**
     * Body.regular's metrics in bold.
     */
    val medium = TextStyle(fontSize = 16.sp, lineHeight = 22.sp, fontWeight = FontWeight.Bold)
  }

  object Label {
    val chip = TextStyle(fontSize = 13.sp, lineHeight = 16.sp, fontWeight = FontWeight.Medium)
    val title = TextStyle(fontSize = 14.sp, lineHeight = 18.sp, fontWeight = FontWeight.Bold)
  }

  object LoadingLabel {
    /**
     * No line height is set, so the font's default spacing applies.
     */
    val style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium)
  }

  object ReplyHint {
    val style = TextStyle(fontSize = 14.sp, lineHeight = 20.sp)
  }
}
