package avatars

import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.size
import images.UserAvatar

/** A source's round picture with a ring of [borderColor]; without a picture, [fallbackIcon] when given, else its initials. */
@Composable
fun SourceAvatar(size: Dp, title: String, imageUrl: String?, fallbackIcon: ImageVector? = null, borderColor: Color) {
  if (imageUrl.isNullOrEmpty() && fallbackIcon != null) {
    Icon(fallbackIcon, contentDescription = title, modifier = Modifier.size(size))
  } else {
    UserAvatar(size, title, imageUrl, backgroundColor = borderColor)
  }
}
