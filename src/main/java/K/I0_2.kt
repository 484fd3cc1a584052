package K

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

/** A plain text. */
object I0_2 {
  @Composable
  fun b(text: String) = Text(text)
}
