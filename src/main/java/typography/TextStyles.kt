package typography

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The app's text styles. */
object TextStyles {
  object Body {
    val regular = TextStyle(fontSize = 16.sp, lineHeight = 22.sp)
  }

  object LoadingLabel {
    val style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium)
  }

  object ReplyHint {
    val style = TextStyle(fontSize = 14.sp, lineHeight = 20.sp)
  }
}
