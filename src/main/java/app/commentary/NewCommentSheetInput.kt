/*
 * Draws the multi-line comment text field with mention support and attaches the given focus
 * requester so that focus can be requested on the field from elsewhere. The value shown is the
 * TextFieldValue passed in at construction. Each edit leaves this class only through
 * onTextChangedCallback, after hasTextState has been updated.
 */
package app.commentary

import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import com.flipboard.mentions.TextFieldWithMentions
import com.flipboard.mentions.state.MentionsState
import flipboard.core.R

/**
 * Receiver component for new comment sheet item.
 */
internal class NewCommentSheetInput(
    val focusRequester: FocusRequester,
    val mentionsState: MentionsState,
    val textState: TextFieldValue,
    val onTextChangedCallback: (TextFieldValue) -> Unit,
    val isEmptyState: Boolean,
    val hasTextState: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.renderInput() {
        // hasTextState is set before the callback runs, so the callback already sees the new flag.
        // Typing "a" sets it to true, and deleting the last character sets it to false.
        // isLimitReached is the inverse of isEmptyState, so an isEmptyState of false passes true.
        TextFieldWithMentions(
            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min).focusRequester(focusRequester),
            mentionsState = mentionsState,
            value = textState,
            onValueChanged = {
                hasTextState.value = it.text.isNotEmpty()
                onTextChangedCallback(it)
            },
            maxLines = 100,
            isLimitReached = isEmptyState.not(),
            placeholder = stringResource(R.string.type_your_reply),
            singleLine = false,
        )
    }
}
