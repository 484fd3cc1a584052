package com.flipboard.data.models

/** An image known to have a URL. */
data class ValidImage(val url: String)
