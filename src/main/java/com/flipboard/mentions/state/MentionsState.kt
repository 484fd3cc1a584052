package com.flipboard.mentions.state

import androidx.compose.runtime.State
import model.MentionsString

/**
 * The mentions of a text field's text, for the field to mark them: read from [state], for example
 * [com.flipboard.mentions.MentionsViewModel.mentionsStringState].
 */
class MentionsState(private val state: State<MentionsString>) {
  val mentionsString: MentionsString get() = state.value
}
