package caption

import model.MentionsString

/**
 * The caption being written for a flip, with the mentions in it.
 */
class FlipContent(val mentionsString: MentionsString) {
  val text: String get() = mentionsString.text

  /** A mention is still being typed (an "@" query at the cursor). */
  fun hasPendingMention(): Boolean = mentionsString.isSearching
}
