package app.ads

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.flipboard.data.models.ValidSectionLink

/**
 * This text with the first occurrence of each link's title made a link: drawn in [linkColor] and
 * [typeface], underlined when [underline], and calling [onClick] with the link when tapped.
 */
fun String.format(
  links: List<ValidSectionLink>,
  linkColor: Int,
  typeface: Typeface?,
  underline: Boolean,
  onClick: (ValidSectionLink) -> Unit,
): CharSequence {
  val text = SpannableString(this)
  for (link in links) {
    val title = link.title ?: continue
    val start = indexOf(title).takeIf { it >= 0 } ?: continue
    text.setSpan(object : ClickableSpan() {
      override fun onClick(widget: View) = onClick.invoke(link)

      override fun updateDrawState(paint: TextPaint) {
        paint.color = linkColor
        paint.isUnderlineText = underline
        typeface?.let { paint.typeface = it }
      }
    }, start, start + title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
  }
  return text
}
