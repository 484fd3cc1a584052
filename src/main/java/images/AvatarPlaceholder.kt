/*
 * Draws a user's initials as a Compose painter for avatars that have no image. The text is
 * measured once for each name, size and colour, and the painter centres it in whatever area it is
 * drawn into.
 */
package images

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import com.flipboard.ui.core.R

/** What an avatar shows until (or instead of) the user's image: the initials of the name. */
object AvatarPlaceholder {

  /** The initials of [name] (at most two), centred, sized for an avatar of [size]. */
  @Composable
  fun painter(name: String, size: Dp): Painter {
    val measurer = rememberTextMeasurer()
    val color = colorResource(R.color.text_primary)
    // The font is 40% of the avatar size: a 40.dp avatar gets 16.dp of text, converted to sp at
    // the current density.
    val fontSize = with(LocalDensity.current) { (size * 0.4f).toSp() }
    return remember(name, fontSize, color, measurer) {
      // Splitting on single spaces and dropping blank pieces skips runs of spaces, so "ada
      // lovelace king" gives "AL". A blank name gives an empty string.
      val initials = name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }
      InitialsPainter(measurer.measure(initials, TextStyle(color = color, fontSize = fontSize)))
    }
  }

  private class InitialsPainter(private val layout: TextLayoutResult) : Painter() {
    /**
     * With no intrinsic size, the painter fills whatever bounds it is given.
     */
    override val intrinsicSize: Size get() = Size.Unspecified

    override fun DrawScope.onDraw() {
      drawText(layout, topLeft = Offset((size.width - layout.size.width) / 2, (size.height - layout.size.height) / 2))
    }
  }
}
