package theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/** The app's text styles. */
object TextStyles {
  object Body {
    val normal = TextStyle(fontSize = 16.sp, lineHeight = 22.sp)
  }
}
