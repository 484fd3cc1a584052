/*
 * Wraps a Material icon button so its icon keeps the caller's tint, faded while disabled.
 */
package buttons

import androidx.compose.material.ContentAlpha
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** An icon button whose icon takes [tint], dimmed while disabled. */
@Composable
fun TintedIconButton(icon: ImageVector, onClick: () -> Unit, enabled: Boolean = true, tint: Color) {
  IconButton(onClick, enabled = enabled) {
    // The copy keeps the tint's hue and swaps only its alpha for the theme's disabled level.
    Icon(icon, contentDescription = null, tint = if (enabled) tint else tint.copy(alpha = ContentAlpha.disabled))
  }
}
