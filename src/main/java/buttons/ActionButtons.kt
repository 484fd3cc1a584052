package buttons

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.flipboard.ui.core.R

/** The colours of the action text buttons: no fill, the text in the primary colour. */
object ActionButtonDefaults {
  val colors: ButtonColors
    @Composable get() = ButtonDefaults.textButtonColors(contentColor = colorResource(R.color.text_primary))
}

/** The colours of the pill buttons: the primary one filled in the brand's colour, the secondary one quiet. */
object ButtonStyles {
  val primaryColors: ButtonColors
    @Composable get() = ButtonDefaults.buttonColors(backgroundColor = colorResource(R.color.brand_red), contentColor = Color.White)

  val secondaryColors: ButtonColors
    @Composable get() = ButtonDefaults.buttonColors(
      backgroundColor = colorResource(R.color.surface_secondary),
      contentColor = colorResource(R.color.text_primary),
    )
}

/**
 * A text button of a title bar or a form; a primary one shows its text in the brand's colour, bold.
 * [indicatorSize] is the size callers give a busy indicator; this button shows none.
 */
@Composable
fun ActionTextButton(
  text: String,
  textStyle: TextStyle = TextStyle.Default,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  isPrimary: Boolean = false,
  enabled: Boolean = true,
  @Suppress("UNUSED_PARAMETER") indicatorSize: Dp = 0.dp,
  colors: ButtonColors = ActionButtonDefaults.colors,
  contentPadding: PaddingValues = ButtonDefaults.TextButtonContentPadding,
) {
  TextButton(onClick, modifier, enabled, colors = colors, contentPadding = contentPadding) {
    Text(
      text,
      color = if (isPrimary && enabled) colorResource(R.color.brand_red) else Color.Unspecified,
      fontWeight = if (isPrimary) FontWeight.Bold else null,
      style = textStyle,
    )
  }
}

/** A rounded button with a short label. */
@Composable
fun PillButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, colors: ButtonColors) {
  Button(onClick, modifier, enabled, shape = RoundedCornerShape(50), colors = colors) {
    Text(text)
  }
}

/** An icon button showing the drawable [icon]. */
@Composable
fun IconActionButton(@DrawableRes icon: Int, onClick: () -> Unit, modifier: Modifier = Modifier) {
  IconButton(onClick, modifier) {
    Icon(painterResource(icon), contentDescription = null)
  }
}
