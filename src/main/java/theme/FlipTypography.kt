package theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/** Text styles of the flip screens. */
object FlipTypography {
  object Body {
    val style = TextStyle(fontSize = 14.sp, lineHeight = 20.sp)
  }
}
