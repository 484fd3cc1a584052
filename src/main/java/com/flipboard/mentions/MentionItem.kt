/*
 * Lays out one row of a mention picker: the whole row is clickable and passes its Mention to the
 * caller's callback, while the picture slot and the two text lines are filled from the arguments.
 */
package com.flipboard.mentions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.flipboard.data.models.Mention
import images.UserAvatar

/**
 * A suggested account to mention: its avatar (or [fallbackIconRes]), name, username and
 * [displayName] (where the account is). A tap picks it.
 */
@Composable
fun MentionItem(
  modifier: Modifier,
  mention: Mention,
  displayName: String,
  fallbackIconRes: Int?,
  onMentionSelect: (Mention) -> Unit,
) {
  // clickable comes before padding, so the padded area is part of the touch target.
  Row(
    modifier.fillMaxWidth().clickable { onMentionSelect(mention) }.padding(horizontal = 16.dp, vertical = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // A given fallback icon takes the place of the avatar; tint Unspecified keeps the drawable's
    // own colours.
    if (fallbackIconRes != null) {
      Icon(painterResource(fallbackIconRes), contentDescription = null, Modifier.size(32.dp), tint = Color.Unspecified)
    } else {
      UserAvatar(32.dp, mention.displayName, null)
    }
    Spacer(Modifier.width(8.dp))
    Column {
      // For example, displayName Ann and username ann give "Ann @ann".
      Text("${mention.displayName} @${mention.username}", style = MaterialTheme.typography.body2)
      Text(displayName, style = MaterialTheme.typography.caption)
    }
  }
}
