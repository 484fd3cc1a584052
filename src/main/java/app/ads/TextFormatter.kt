package app.ads

import com.flipboard.data.models.ValidSectionLink

/** Texts shown about items: topic names and the reasons items are in a feed. */
object TextFormatter {
  /** A topic's name as the app shows topics: as a tag, "#Science". */
  fun formatTopicTitle(title: CharSequence): CharSequence = if (title.startsWith("#")) title else "#$title"

  /** A topic header's title: the topic as a tag. */
  fun format(title: String): CharSequence = formatTopicTitle(title)

  /** [text] with the titles of [sectionLinks] made links in [linkColor] that call [onClick]. */
  fun sectionFormatSnippet(text: String, sectionLinks: List<ValidSectionLink>?, linkColor: Int, onClick: (ValidSectionLink) -> Unit): CharSequence? =
    text.format(sectionLinks.orEmpty(), linkColor, null, false, onClick)

  /**
   * [text] with the titles of [sectionLinks] made links in [linkColor] that call [onClick]; with
   * [showTopics] topic links are kept as well. [imageList] is not drawn in this text.
   */
  fun formatReasonText(
    text: String,
    sectionLinks: List<ValidSectionLink>?,
    linkColor: Int,
    imageList: List<*>?,
    showTopics: Boolean,
    onClick: (ValidSectionLink) -> Unit,
  ): CharSequence {
    val links = sectionLinks.orEmpty().filter { showTopics || it.feedType != "topic" }
    return text.format(links, linkColor, null, false, onClick)
  }
}
