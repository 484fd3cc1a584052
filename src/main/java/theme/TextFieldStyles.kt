package theme

import androidx.compose.material.TextFieldColors
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import com.flipboard.ui.core.R

/** The app's text field look: no fill, the text in the primary colour, the cursor in the brand's. */
object TextFieldStyles {
  @Composable
  fun colors(): TextFieldColors = TextFieldDefaults.textFieldColors(
    textColor = colorResource(R.color.text_primary),
    backgroundColor = Color.Transparent,
    cursorColor = colorResource(R.color.brand_red),
    focusedIndicatorColor = colorResource(R.color.text_primary),
    unfocusedIndicatorColor = colorResource(R.color.divider_primary),
  )

  /** A form's entry field: filled, the text in the primary colour. */
  val entryColors: TextFieldColors
    @Composable get() = TextFieldDefaults.textFieldColors(
      textColor = colorResource(R.color.text_primary),
      backgroundColor = colorResource(R.color.surface_secondary),
      cursorColor = colorResource(R.color.brand_red),
    )

  /** An address field: like [entryColors], without the indicator line. */
  val urlColors: TextFieldColors
    @Composable get() = TextFieldDefaults.textFieldColors(
      textColor = colorResource(R.color.text_primary),
      backgroundColor = colorResource(R.color.surface_secondary),
      cursorColor = colorResource(R.color.brand_red),
      focusedIndicatorColor = Color.Transparent,
      unfocusedIndicatorColor = Color.Transparent,
    )

  /** A title field: the look of [colors]. */
  val titleColors: TextFieldColors
    @Composable get() = colors()
}
