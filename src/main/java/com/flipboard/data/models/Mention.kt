package com.flipboard.data.models

/**
 * An account that can be mentioned in a comment or caption: on the app's own service, or (service
 * "activity") a fediverse account whose [url] is its profile on its home server.
 */
data class Mention(
  val username: String,
  val displayName: String,
  val service: String?,
  val url: String,
)
