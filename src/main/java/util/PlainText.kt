package util

import android.text.Html

/** This text with any HTML markup taken out and its entities decoded. */
fun String.plainText(): String = Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY).toString()
