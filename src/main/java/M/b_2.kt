package M

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.ui.graphics.vector.ImageVector

/** The confirm (check) icon of an icon set. */
object b_2 {
  fun a(icons: Icons.Filled): ImageVector = icons.Check
}
