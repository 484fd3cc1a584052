/*
 * Keeps the editing state of a text field with @mentions: the Compose field value, a
 * MentionsString that is changed in place, and the current list of suggestions. Each edit goes
 * through onMentionInputTextUpdated. It either moves the cursor out of a blocked position or
 * applies the edit to the MentionsString, and then starts a lookup that merges the caller's
 * mentions with repository results. insertMention, removeMention and clear rebuild the field from
 * the MentionsString's text and republish that string. initialize sets the activity flag and the
 * starting text, so it comes before edits.
 */
package com.flipboard.mentions

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.flipboard.data.models.Mention
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.launch
import model.MentionsString

class MentionsViewModel(
    private val mentionsRepository: MentionsRepository
) : ViewModel() {
    private var isActivity: Boolean = false
    private val _textFieldValueState = mutableStateOf(TextFieldValue("", TextRange(0)))
    private val _suggestions = MutableStateFlow<List<Mention>>(emptyList())
    private var _mentionsString: MentionsString = MentionsString()
    // The string changes in place, so every write (even of the same instance) must reach readers
    private val _mentionsStringState = mutableStateOf(_mentionsString, neverEqualPolicy())
    private val _allowPartialMentions: Boolean = true
    // The lookup for the last edit; each edit cancels the one before, so older results never land
    private var suggestionsJob: Job? = null

  
    val mentionsStringState: MutableState<MentionsString> get() = _mentionsStringState

    fun initialize(serviceId: String, initialMentionsString: MentionsString = MentionsString()) {
        // Only the exact service id "activity" sets the flag that is passed on to every repository
        // lookup.
        isActivity = serviceId == "activity"
        this._mentionsString = initialMentionsString
        _mentionsStringState.value = initialMentionsString
        _textFieldValueState.value = TextFieldValue(_mentionsString.text, TextRange(_mentionsString.text.length))
    }
    val suggestions: Flow<List<Mention>> get() = _suggestions.buffer()


    fun onMentionInputTextUpdated(textFieldValue: TextFieldValue, mentions: Collection<Mention>? = null) {
        val selection = textFieldValue.selection
        // A result above -1 is a position the cursor must move to, and the typed text is then
        // rejected; -1 lets the edit through.
        val currentCursor: Int =  _mentionsString.blockedCursorPosition(textFieldValue.text, selection.start, selection.end)

        when {
            currentCursor > -1 -> {
                // Keep the current text and only move the cursor
                val composition = _textFieldValueState.value.composition
                // A position past the end of the kept text falls back to 0, so with text "hi"
                // (length 2) a blocked position of 5 puts the cursor at 0.
                val cursor = if (currentCursor > _mentionsString.text.length) 0 else currentCursor

                _textFieldValueState.value = TextFieldValue(_mentionsString.text, TextRange(cursor), composition)
                _mentionsStringState.value = _mentionsString
            }
            else -> {
                // Generate mentions and update
                _mentionsString.update(textFieldValue.text, selection.start, selection.end, _allowPartialMentions)
                // The field takes the edit as typed, with its own selection and composition.
                _textFieldValueState.value = textFieldValue
                _mentionsStringState.value = _mentionsString
            }
        }

        // Fetch suggestions
        suggestionsJob?.cancel()
        // The lookup runs in viewModelScope, so it also ends when the ViewModel is cleared.
        suggestionsJob = viewModelScope.launch {
            if (!_mentionsString.isSearching) {
                _suggestions.value = emptyList()
                return@launch
            }


            // The map is keyed by username and keeps insertion order, so matching caller mentions
            // come first and a repository result with the same username is skipped. With caller
            // "ann" and repository "ann" and "bob", the result is [caller ann, bob].
            _suggestions.value = buildMap<String, Mention> {
                    val query = _mentionsString.query

                    // Search in current mentions
                    mentions?.forEach {
                        // A blank query keeps every caller mention; otherwise the match is a
                        // case-insensitive substring of username or display name.
                        if (query.isBlank() || it.username.contains(query, ignoreCase = true) || it.displayName.contains(query, ignoreCase = true)) {
                            put(it.username, it)
                        }
                    }

                    // Search in db mentions
                    val dbMentions = mentionsRepository.fetchMentions(query, isActivity)
                    for (mention in dbMentions) {
                        putIfAbsent(mention.username, mention)
                    }
                }.values.toList()
        }
    }

    fun insertMention(mention: Mention, addToStart: Boolean = false) {
        // Reset suggestions
        _suggestions.value = emptyList()

        // Update
        val cursor = _mentionsString.insertMention(mention, addToStart)
        val composition = _textFieldValueState.value.composition

        _textFieldValueState.value = TextFieldValue(_mentionsString.text, TextRange(cursor), composition)
        _mentionsStringState.value = _mentionsString
    }

    fun removeMention(mention: Mention) {
        _mentionsString.removeMention(mention)
        // After a removal, the cursor goes to the end of the text and any composition is dropped.
        _textFieldValueState.value = TextFieldValue(_mentionsString.text, TextRange(_mentionsString.text.length), null)
        _mentionsStringState.value = _mentionsString
    }

    /**
     * The '@' is appended to the end of the text and the selection moves by one. With "hi" and the
     * cursor at 2, this gives "hi@" with the cursor at 3. The change is routed like typed input,
     * so it also starts a search.
     */
    fun appendAtSymbol() {
        val currentValue = _textFieldValueState.value
        val newSelection = TextRange(
            currentValue.selection.start + 1,
            currentValue.selection.end + 1
        )
        val newValue = TextFieldValue(
            text = currentValue.text + "@",
            selection = newSelection,
            composition = currentValue.composition
        )
        onMentionInputTextUpdated(newValue, null)
    }

    fun clear() {
        // A fresh instance replaces the old string rather than emptying it in place.
        _mentionsString = MentionsString()
        _suggestions.value = emptyList()
        _textFieldValueState.value = TextFieldValue("", TextRange(0))
        _mentionsStringState.value = _mentionsString
    }

    val textFieldValueState: MutableState<TextFieldValue> get() = _textFieldValueState
    val allowPartialMentions: Boolean get() = _allowPartialMentions
}
