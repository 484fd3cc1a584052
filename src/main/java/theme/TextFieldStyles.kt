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
}
