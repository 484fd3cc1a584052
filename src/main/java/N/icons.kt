package N

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.ui.graphics.vector.ImageVector

/** The back arrow of an icon set. */
object a_2 {
  @Suppress("DEPRECATION")
  fun a(icons: Icons.Filled): ImageVector = icons.ArrowBack
}

/** The clear icon of an icon set. */
object b_2 {
  fun a(icons: Icons.Filled): ImageVector = icons.Clear
}
