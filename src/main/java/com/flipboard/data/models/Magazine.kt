package com.flipboard.data.models

/**
 * A magazine: a section the user flips items into.
 */
data class Magazine(
  val remoteid: String,
  val magazineTarget: String? = null,
  val title: String? = null,
  val imageURL: String? = null,
)
