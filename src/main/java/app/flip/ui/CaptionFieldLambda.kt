/*
 * Builds the caption row of the flip composer: a short gap, then the user's header beside a text
 * field that accepts mentions. Every input is captured at construction, and invoke reads those
 * fields each time it composes. Because the fields are private vals, showing a changed value or
 * state needs a new instance. The hint in the empty field comes from the content state, and the
 * source is consulted only when the state is none of the listed kinds.
 */
package app.flip.ui

import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import flipboard.core.R
import mention.MentionDataSource
import com.flipboard.mentions.TextFieldWithMentions
import profile.UserHeader
import theme.TextStyles

internal class CaptionFieldLambda(
    private val name: String,
    private val username: String,
    private val state: ContentState,
    private val source: String?,
    private val mentions: MentionDataSource,
    private val value: TextFieldValue,
    private val onValueChange: (TextFieldValue) -> Unit,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
        Spacer(modifier = Modifier.height(8.dp))
        // The caption hint depends on the kind of content being flipped
        val placeholder =
            when {
                // Branches are tried top to bottom and the first match wins. For example, a
                // ContentState.Web gets the link hint even when source is "flipboard".
                state is ContentState.ImageWithText -> R.string.flip_compose_caption_placeholder_with_image_text
                state is ContentState.Image -> R.string.flip_compose_caption_placeholder_image
                state is ContentState.Web -> R.string.flip_compose_caption_placeholder_link
                state is ContentState.SharedLink -> R.string.flip_compose_caption_placeholder_link
                state is ContentState.Url -> R.string.flip_compose_caption_placeholder_link
                state is ContentState.SharedImage -> R.string.flip_compose_caption_placeholder_image
                state is ContentState.SharedMedia -> R.string.flip_compose_caption_placeholder_image
                // This branch is reached only for states of none of the kinds above. A null source
                // fails this equality, so it gets the external hint like any other source.
                source == "flipboard" -> R.string.flip_compose_caption_placeholder_default
                else -> R.string.flip_compose_caption_placeholder_external
            }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            UserHeader(
                avatarSize = 40.dp,
                name = name,
                userName = username,
                modifier = Modifier.padding(vertical = 8.dp),
            )
            Spacer(
                modifier = Modifier.width(8.dp),
            )
            // The field shows only the value passed in. Typed text reaches the screen only if the
            // owner stores what onValueChange delivers and passes it back as value on the next
            // composition.
            TextFieldWithMentions(
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                mentionDataSource = mentions,
                value = value,
                hint = stringResource(id = placeholder),
                textStyle = TextStyles.Body.normal,
                onValueChange = { onValueChange(it) },
                maxLength = 20,
                singleLine = false,
            )
            Spacer(
                modifier = Modifier.width(8.dp),
            )
        }
    }
}
