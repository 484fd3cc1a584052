package extensions

import android.text.Html

object Strings {
  /** [text] with its markup (such as <b>) applied. */
  fun format(text: String): CharSequence = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)

  /** [format] with [args] filled in. */
  fun formatWith(format: String, vararg args: Any?): String = String.format(format, *args)
}
