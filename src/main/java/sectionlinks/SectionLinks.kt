package sectionlinks

import com.flipboard.data.models.ValidSectionLink

/** Picks from the section links of an item or a comment. */
object SectionLinks {
  /** The link that stands for the author: the first profile link, else the first link. */
  fun primary(links: List<ValidSectionLink>): ValidSectionLink? = links.firstOrNull { it.isProfile } ?: links.firstOrNull()

  /** The section the item is in: the first link that is not a profile. */
  fun secondary(links: List<ValidSectionLink>): ValidSectionLink? = links.firstOrNull { !it.isProfile }
}
