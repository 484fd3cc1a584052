package K

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.core.text.parseAsHtml

/** A plain text; HTML markup in it (a link) is taken out. */
object I0_2 {
  @Composable
  fun b(text: String) = Text(text.parseAsHtml().toString())
}
