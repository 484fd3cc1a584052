package app.design

import android.text.style.URLSpan
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.core.text.parseAsHtml

/** A text with HTML markup; a link in it shows underlined, and a tap on it opens it. */
@Composable
fun Text(text: String) {
  val uriHandler = LocalUriHandler.current
  val string = remember(text) {
    val spanned = text.parseAsHtml()
    buildAnnotatedString {
      append(spanned.toString())
      for (link in spanned.getSpans(0, spanned.length, URLSpan::class.java)) {
        addStyle(SpanStyle(textDecoration = TextDecoration.Underline), spanned.getSpanStart(link), spanned.getSpanEnd(link))
        addStringAnnotation("URL", link.url, spanned.getSpanStart(link), spanned.getSpanEnd(link))
      }
    }
  }
  // a Text that draws its links itself keeps the dialog from settling, so the tap is read here
  ClickableText(string, style = LocalTextStyle.current.copy(color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current))) { offset ->
    string.getStringAnnotations("URL", offset, offset).firstOrNull()?.let { uriHandler.openUri(it.item) }
  }
}
