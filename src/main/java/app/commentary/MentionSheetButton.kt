/*
 * Draws the floating button that starts a new comment, shown faded while the sheet state is not
 * enabled. A click reports a Reply target, or null, together with the enabled flag. The click
 * therefore fires even when the button is disabled, and onSelected decides what to do with it.
 */
package app.commentary

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.FloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import flipboard.core.R

internal class MentionSheetButton(
    private val state: CommentarySheetState,
    private val onSelected: (NewCommentTarget?, Boolean) -> Unit,
) {
    @Composable
    fun AnimatedVisibilityScope.renderVisibility() {
        val primary = colorResource(R.color.brand_red)
        // Alpha is 1 while isEnabledState is true and the faded 0.38 otherwise, applied to the brand
        // colour background.
        val alpha = if (state.isEnabledState) 1f else 0.38f

        // replyTarget and isEnabledState are read when the click happens, not when the button
        // composes. For example, with replyTarget null and isEnabledState false, a click calls
        // onSelected(null, false).
        FloatingActionButton(
            onClick = {
                val target = state.replyTarget
                onSelected(if (target != null) NewCommentTarget.Reply(target) else null, state.isEnabledState)
            },
            backgroundColor = primary.copy(alpha = alpha),
            content = CommentaryLambdas.commentIcon,
        )
    }
}
