package com.flipboard.mentions

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import model.MentionsString

/** A piece of a field's text: plain text, a mention, or the mention query being typed. */
class MentionSegment(val text: String, val kind: Kind) {
  enum class Kind { Text, Mention, Query }
}

/** Cuts the text of [mentionsString] into its plain, mention and query pieces, in order. */
fun mentionSegments(mentionsString: MentionsString): List<MentionSegment> {
  val text = mentionsString.text
  val marked = mentionsString.spans.map { Triple(it.start, it.end, MentionSegment.Kind.Mention) } +
    listOfNotNull(mentionsString.takeIf { it.isSearching }?.let { Triple(it.queryStart, it.queryEnd, MentionSegment.Kind.Query) })
  val segments = mutableListOf<MentionSegment>()
  var at = 0
  for ((start, end, kind) in marked.sortedBy { it.first }) {
    if (start > at) segments += MentionSegment(text.substring(at, start), MentionSegment.Kind.Text)
    segments += MentionSegment(text.substring(start, end), kind)
    at = end
  }
  if (at < text.length) segments += MentionSegment(text.substring(at), MentionSegment.Kind.Text)
  return segments
}

/** The segments' text in [style], each piece in its colour; as long as the text itself. */
fun annotateMentions(
  segments: List<MentionSegment>,
  style: TextStyle,
  textColor: Color,
  queryColor: Color,
  mentionColor: Color,
): AnnotatedString = buildAnnotatedString {
  for (segment in segments) {
    val color = when (segment.kind) {
      MentionSegment.Kind.Text -> textColor
      MentionSegment.Kind.Mention -> mentionColor
      MentionSegment.Kind.Query -> queryColor
    }
    withStyle(style.toSpanStyle().copy(color = color)) { append(segment.text) }
  }
}
