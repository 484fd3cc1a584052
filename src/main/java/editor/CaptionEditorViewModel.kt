package editor

import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import caption.FlipContent
import com.flipboard.data.models.Mention
import com.flipboard.mentions.MentionsRepository
import com.flipboard.mentions.MentionsViewModel
import kotlinx.coroutines.flow.Flow

/**
 * The caption editor of the flip screens: the caption's text with its mentions, and the accounts
 * suggested for the mention being typed.
 */
class CaptionEditorViewModel : ViewModel() {
  private val mentions = MentionsViewModel(MentionsRepository())

  val textFieldValue: State<TextFieldValue> get() = mentions.textFieldValueState
  val content: State<FlipContent> = derivedStateOf { FlipContent(mentions.mentionsStringState.value) }
  val mentionSuggestions: Flow<List<Mention>> get() = mentions.suggestions

  fun isSearchingMentions(): Boolean = mentions.mentionsStringState.value.isSearching

  fun onTextChanged(value: TextFieldValue) = mentions.onMentionInputTextUpdated(value)

  fun insertMention(mention: Mention) = mentions.insertMention(mention)

  /** Drops the suggestions unless a mention is being typed. */
  fun dismissMentions() = mentions.onMentionInputTextUpdated(textFieldValue.value)

  fun resetCaption() = mentions.clear()

  /** Mentions search the accounts of the service the flip goes to. */
  fun setTargetService(serviceId: String) = mentions.initialize(serviceId)
}
