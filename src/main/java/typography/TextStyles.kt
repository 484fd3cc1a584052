package typography

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/** The app's text styles. */
object TextStyles {
  object Body {
    val regular = TextStyle(fontSize = 16.sp, lineHeight = 22.sp)
  }
}
