package com.flipboard.data.models

/**
 * A link to a section (a topic, a magazine, a profile) that is known to name one.
 */
data class ValidSectionLink(
  val sectionId: String,
  val linkType: String,
  val feedType: String? = null,
  val title: String? = null,
  val description: String? = null,
  val image: ValidImage? = null,
  val service: String? = null,
  val _private: Boolean? = null,
  val authorDisplayName: String? = null,
) {
  /** Links to a person: an item's author or a user's profile. */
  val isProfile: Boolean get() = linkType == "author" || linkType == "profile"
}
