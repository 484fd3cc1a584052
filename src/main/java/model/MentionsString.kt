package model

import com.flipboard.data.models.Mention

/**
 * The text of a field with mentions in it: each mention takes its "@username" span of [text]. It
 * follows the field's edits, keeps the spans in place, refuses edits inside a span, and knows when
 * the user is typing a mention query: an "@" word at the cursor.
 */
class MentionsString {

  /** [mention] placed at [start] in the text, as "@username". */
  class Span(val mention: Mention, var start: Int) {
    val end: Int get() = start + mention.username.length + 1
  }

  var text: String = ""
    private set

  /** The mentions in the text, in text order. */
  val spans: List<Span> get() = _spans.sortedBy { it.start }
  private val _spans = mutableListOf<Span>()

  private var cursor = 0

  /** The query being typed: its "@" at [queryStart] (-1 when not searching) up to the cursor at [queryEnd]. */
  var queryStart = -1
    private set
  var queryEnd = -1
    private set
  private var wordEnd = -1

  val isSearching: Boolean get() = queryStart >= 0

  /** The query typed after the "@", up to the cursor. */
  val query: String get() = if (isSearching) text.substring(queryStart + 1, queryEnd) else ""

  /**
   * Whether the field may take [newText] with the selection [selStart]..[selEnd]: -1 if so;
   * otherwise the edit (or a bare cursor) falls inside a mention, and the result is where the
   * cursor goes instead: after that mention.
   */
  fun blockedCursorPosition(newText: String, selStart: Int, selEnd: Int): Int {
    if (newText == text) {
      return if (selStart == selEnd) _spans.find { it.start < selStart && selStart < it.end }?.end ?: -1 else -1
    }
    val (from, to) = changedRange(newText)
    return _spans.find {
      if (from == to) it.start < from && from < it.end else from < it.end && to > it.start && !(from <= it.start && to >= it.end)
    }?.end ?: -1
  }

  /**
   * Takes the field's new [newText] and selection: mentions after the edit move with it, mentions
   * the edit covers are dropped, and the query is found again. With [allowPartial] the cursor may
   * stand inside the "@" word (the query is the part before it); otherwise it must be at its end.
   */
  fun update(newText: String, selStart: Int, selEnd: Int, allowPartial: Boolean) {
    val (from, to) = changedRange(newText)
    val delta = newText.length - text.length
    if (newText != text) {
      _spans.removeAll { from < it.end && to > it.start }
      _spans.forEach { if (it.start >= to) it.start += delta }
    }
    text = newText
    cursor = selEnd
    findQuery(if (selStart == selEnd) selStart else -1, allowPartial)
  }

  /**
   * Puts [mention] in the text: at the start with [addToStart], otherwise in place of the query
   * being typed, or at the cursor. A space follows it. Returns the cursor after the mention.
   */
  fun insertMention(mention: Mention, addToStart: Boolean): Int {
    val word = "@${mention.username}"
    val (from, to) = when {
      addToStart -> 0 to 0
      isSearching -> queryStart to wordEnd
      else -> cursor to cursor
    }
    val spaced = if (to < text.length && text[to].isWhitespace()) word else "$word "
    replace(from, to, spaced)
    _spans += Span(mention, from)
    cursor = from + word.length + 1
    queryStart = -1
    return cursor
  }

  /** Takes [mention] out of the text, with the space after it. */
  fun removeMention(mention: Mention) {
    _spans.filter { it.mention == mention }.sortedByDescending { it.start }.forEach { span ->
      _spans.remove(span)
      replace(span.start, if (span.end < text.length && text[span.end] == ' ') span.end + 1 else span.end, "")
    }
    cursor = text.length
    queryStart = -1
  }

  /** Replaces [from]..[to] of the text with [with], moving the mentions after it. */
  private fun replace(from: Int, to: Int, with: String) {
    val delta = with.length - (to - from)
    _spans.forEach { if (it.start >= to) it.start += delta }
    text = text.substring(0, from) + with + text.substring(to)
  }

  /** The range of the current text that [newText] changes (an insertion has from == to). */
  private fun changedRange(newText: String): Pair<Int, Int> {
    val max = minOf(text.length, newText.length)
    var prefix = 0
    while (prefix < max && text[prefix] == newText[prefix]) prefix++
    var suffix = 0
    while (suffix < max - prefix && text[text.length - 1 - suffix] == newText[newText.length - 1 - suffix]) suffix++
    return prefix to text.length - suffix
  }

  private fun findQuery(at: Int, allowPartial: Boolean) {
    queryStart = -1
    if (at < 0) return
    var start = at
    while (start > 0 && !text[start - 1].isWhitespace()) start--
    var end = at
    while (end < text.length && !text[end].isWhitespace()) end++
    val inMention = _spans.any { it.start <= start && start < it.end }
    if (start < at && text[start] == '@' && !inMention && (allowPartial || end == at)) {
      queryStart = start
      queryEnd = at
      wordEnd = end
    }
  }
}
