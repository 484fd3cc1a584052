package util

import android.util.Patterns

/** Finds links in text. */
object UrlExtractor {
  /** The first web URL in [text], or null when it has none. */
  fun extractUrl(text: String): String? = Patterns.WEB_URL.matcher(text).takeIf { it.find() }?.group()
}
