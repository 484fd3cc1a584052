package com.flipboard.data.models

/** A person's part in a magazine or an item, as the screens show it. */
data class Commentary(
  val id: String?,
  val userId: String?,
  val authorDisplayName: String?,
  val authorImage: ValidImage? = null,
  val sectionLinks: List<ValidSectionLink>? = null,
  val service: String? = null,
)
