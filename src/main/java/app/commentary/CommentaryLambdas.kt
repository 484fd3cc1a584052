/*
 * Holds ready-built composable lambdas for the commentary screen. Some run as lazy list items with
 * a LazyItemScope receiver, and the rest are plain slots for dialog text and an icon. Each is a
 * val on an object, so it is created once when the object is first used, and callers get the same
 * lambda instance on every recomposition. Strings and colors are read from resources at
 * composition time, so they follow the current configuration.
 */
package app.commentary

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import flipboard.core.R
import typography.TextStyles
import com.flipboard.ui.core.R as UiR

/**
 * Composable lambdas used by the commentary screen: lazy list items and
 * the contents of its confirmation dialogs.
 */
internal object CommentaryLambdas {
    /**
     * An empty 12dp by 12dp box.
     */
    internal val spacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.size(12.dp))
    }
    /**
     * The label sits 32dp below the item above it and uses the reverse text color.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.loading),
            modifier = Modifier.padding(top = 32.dp),
            color = colorResource(id = UiR.color.text_primary_reverse),
            style = TextStyles.LoadingLabel.style,
        )
    }
    /**
     * Modifier order matters here. Because padding comes before height, the item takes 16 + 1 + 16
     * = 33dp of height. The background then fills only the inner 1dp line, inset 12dp on each
     * side.
     */
    internal val dividerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 16.dp)
                .height(1.dp)
                .background(color = colorResource(id = UiR.color.surface_primary_reverse)),
        )
    }
    internal val fediverseHeaderItem: @Composable LazyItemScope.() -> Unit = {
        CommentsHeader(stringResource(id = R.string.comments_header_fediverse))
    }
    /**
     * Adds 48dp of height only, with no set width.
     */
    internal val largeSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(48.dp))
    }
    /**
     * Draws a comment count header whose count is always zero.
     */
    internal val sectionSpacerItem: @Composable LazyItemScope.() -> Unit = {
        CommentCountHeader(0)
    }
    /**
     * With propagateMinConstraints set to false, the hint text is not stretched to the box's
     * minimum size.
     */
    internal val replyFieldItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
            propagateMinConstraints = false,
        ) {
            // align(Center) overrides the box's TopStart alignment, so the hint is centered
            // horizontally and sits 32dp below the box's top.
            Text(
                text = stringResource(id = R.string.type_your_reply_initial),
                modifier = Modifier
                    .padding(top = 32.dp)
                    .align(Alignment.Center),
                color = colorResource(id = UiR.color.text_primary_reverse),
                style = TextStyles.ReplyHint.style,
            )
        }
    }
    /**
     * The tint paints the drawable in plain white, whatever its own colors are.
     */
    internal val commentIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_blnc_comment),
            contentDescription = "",
            tint = Color.White,
        )
    }
    /**
     * Shows the same text as confirmPrompt and confirmPromptSecond, but as its own lambda
     * instance.
     */
    internal val confirmPromptThird: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.are_you_sure))
    }
    internal val removeCommentMessage: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.remove_comment_alert_message))
    }
    internal val toxicCommentTitle: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.toxic_comment_confirmation_title))
    }
    internal val confirmPrompt: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.are_you_sure))
    }
    internal val blockUserMessage: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.block_user_alert_message))
    }
    internal val confirmPromptSecond: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.are_you_sure))
    }
    internal val reportAuthorMessage: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.report_author_alert_message))
    }
}
