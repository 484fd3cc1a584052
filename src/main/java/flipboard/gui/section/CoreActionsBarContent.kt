package flipboard.gui.section

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import flipboard.core.R

/** The actions on an item that its action bar offers. */
enum class CoreAction(val label: Int) {
  Like(R.string.like_button),
  Comment(R.string.comment_button),
  Flip(R.string.flip_button),
  Share(R.string.share_button),
}

/** What the bar shows: which actions are on (such as a liked item's like) and their counts. */
class CoreActionStates {
  val active = mutableStateMapOf<CoreAction, Boolean>()
  val counts = mutableStateMapOf<CoreAction, Int>()
}

/**
 * A row of the core actions, each with its count; an active one in the brand colour. A tap calls
 * [onCoreActionClick] with the action, whether it is active, and false; a long press with true.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CoreActionsBarContent(
  coreActionStates: CoreActionStates,
  centerAllActions: Boolean,
  backgroundAlwaysDark: Boolean,
  onCoreActionClick: ((CoreAction, Boolean, Boolean) -> Unit)?,
) {
  val textColor = if (backgroundAlwaysDark) Color.White else MaterialTheme.colors.onSurface
  Row(
    modifier = Modifier.fillMaxWidth().then(if (backgroundAlwaysDark) Modifier.background(Color.Black) else Modifier),
    horizontalArrangement = if (centerAllActions) Arrangement.Center else Arrangement.SpaceBetween,
  ) {
    for (action in CoreAction.values()) {
      val active = coreActionStates.active[action] == true
      val count = coreActionStates.counts[action]
      Text(
        text = stringResource(action.label) + (count?.let { " $it" } ?: ""),
        color = if (active) MaterialTheme.colors.primary else textColor,
        modifier = Modifier
          .combinedClickable(
            onClick = { onCoreActionClick?.invoke(action, active, false) },
            onLongClick = { onCoreActionClick?.invoke(action, active, true) },
          )
          .padding(12.dp),
      )
    }
  }
}
