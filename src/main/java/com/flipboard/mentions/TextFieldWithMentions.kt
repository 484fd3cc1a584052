package com.flipboard.mentions

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.flipboard.mentions.state.MentionsState
import com.flipboard.ui.core.R
import flipboard.core.R as CoreR
import mention.MentionDataSource
import model.MentionsString
import theme.TextFieldStyles
import typography.TextStyles

@Composable
fun TextFieldWithMentions(
    modifier: Modifier = Modifier,
    mentionsString: MentionsString,
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    maxLines: Int = 1,
    textStyle: TextStyle = TextStyles.Body.regular,
    textColor: Color = colorResource(R.color.text_primary),
    mentionColor: Color = colorResource(CoreR.color.brand_red),
    queryColor: Color = colorResource(R.color.text_primary),
    isError: Boolean = false,
    errorText: String? = null,
    enabled: Boolean = true,
    placeholder: String? = null,
    singleLine: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default
) {
    Column(modifier = modifier) {
        // Styles the mentions without changing the text, so offsets map one to one
        val visualTransformation = remember(mentionsString, textStyle, textColor, queryColor, mentionColor) {
            VisualTransformation { text ->
                // Because of OffsetMapping.Identity, the annotated string must have exactly the
                // same length as the field's text. Otherwise cursor and selection positions would
                // land on the wrong characters. The mentions string is updated in place by the
                // field's edit before the field shows it, so a text it does not hold yet stays plain.
                TransformedText(
                    if (mentionsString.text == text.text) annotateMentions(mentionSegments(mentionsString), textStyle, textColor, queryColor, mentionColor) else text,
                    OffsetMapping.Identity
                )
            }
        }

        TextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            enabled = enabled,
            textStyle = textStyle,
            placeholder = {
                if (placeholder != null) {
                    Text(text = placeholder, style = textStyle)
                }
            },
            visualTransformation = visualTransformation,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = singleLine,
            maxLines = maxLines,
            colors = TextFieldStyles.colors()
        )

        // Error text
        if (isError && errorText != null) {
            Text(
                text = errorText,
                modifier = Modifier.padding(8.dp),
                color = colorResource(CoreR.color.brand_red),
                style = MaterialTheme.typography.caption
            )
        }
    }
}

/**
 * The comment field: its mentions come from [mentionsState]; once [isLimitReached] it grows to at
 * most [maxLines] lines, before that to any number.
 */
@Composable
fun TextFieldWithMentions(
    modifier: Modifier = Modifier,
    mentionsState: MentionsState,
    value: TextFieldValue,
    onValueChanged: (TextFieldValue) -> Unit,
    maxLines: Int = 1,
    isLimitReached: Boolean = false,
    placeholder: String? = null,
    singleLine: Boolean = true,
) = TextFieldWithMentions(
    modifier = modifier,
    mentionsString = mentionsState.mentionsString,
    value = value,
    onValueChange = onValueChanged,
    maxLines = if (isLimitReached) maxLines else Int.MAX_VALUE,
    placeholder = placeholder,
    singleLine = singleLine,
)

/**
 * The caption field: its mentions come from [mentionDataSource], [hint] shows while it is empty,
 * and it takes no text longer than [maxLength] (a longer text can still shrink).
 */
@Composable
fun TextFieldWithMentions(
    modifier: Modifier = Modifier,
    mentionDataSource: MentionDataSource,
    value: TextFieldValue,
    hint: String? = null,
    textStyle: TextStyle = TextStyles.Body.regular,
    onValueChange: (TextFieldValue) -> Unit,
    maxLength: Int = Int.MAX_VALUE,
    singleLine: Boolean = true,
) = TextFieldWithMentions(
    modifier = modifier,
    mentionsString = mentionDataSource.mentionsString,
    value = value,
    onValueChange = { if (it.text.length <= maxOf(maxLength, value.text.length)) onValueChange(it) },
    maxLines = if (singleLine) 1 else Int.MAX_VALUE,
    textStyle = textStyle,
    placeholder = hint,
    singleLine = singleLine,
)
