package com.flipboard.data.models

import flipboard.model.FeedItem

/** A person's part in a magazine or an item, as the screens show it. */
data class Commentary(
  val id: String?,
  val userId: String?,
  val authorDisplayName: String?,
  val authorImage: ValidImage? = null,
  val sectionLinks: List<ValidSectionLink>? = null,
  val service: String? = null,
  /** The author's profile on their home server (a fediverse account's). */
  val url: String? = null,
  /** A comment's text. */
  val text: String? = null,
  /** The item commented on, liked or flipped. */
  val item: FeedItem? = null,
)
