package sectionlinks

import com.flipboard.data.models.ValidSectionLink

/** Picks from the section links of an item or a comment. */
object SectionLinks {
  /** The link that stands for the author: the first profile link, else the first link. */
  fun primary(links: List<ValidSectionLink>): ValidSectionLink? = links.firstOrNull { it.isProfile } ?: links.firstOrNull()

  /** The link beside the primary one (the section the item is in), if any. */
  fun secondary(links: List<ValidSectionLink>): ValidSectionLink? = primary(links)?.let { primary -> links.firstOrNull { it != primary } }
}
