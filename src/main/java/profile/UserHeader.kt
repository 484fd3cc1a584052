/*
 * Lays out the user's avatar, vertically centred, beside a column that holds their name and, when
 * present, their user name.
 */
package profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import images.UserAvatar
import theme.TextStyles

/** The user's avatar beside their name and user name. */
@Composable
fun UserHeader(avatarSize: Dp, name: String, userName: String, modifier: Modifier) {
  Row(modifier, verticalAlignment = Alignment.CenterVertically) {
    UserAvatar(avatarSize, name, null)
    Spacer(Modifier.width(8.dp))
    Column {
      Text(name, style = TextStyles.Body.normal)
      // An empty user name leaves only the display name. Otherwise the user name is shown after an
      // "@", so "ada" becomes "@ada".
      if (userName.isNotEmpty()) Text("@$userName", style = TextStyles.Body.normal)
    }
  }
}
