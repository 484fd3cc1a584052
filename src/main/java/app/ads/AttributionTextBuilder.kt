/*
 * Builds the display strings for item attribution, bylines, the read-more link and the dated
 * greeting, all from string resources looked up through the given context. Each method is
 * independent and keeps no state between calls, so they can be called in any order. Bylines and
 * attributions join their parts with the dot separator resource. The read-more text bolds the app
 * title inside the phrase, and the greeting picks its wording from the local hour.
 */
package app.ads

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.AppResources
import flipboard.service.FlipboardApp
import util.plainText
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object AttributionTextBuilder {

  /**
   * Because the parts go into a set, a publisher and author with the same plain text appear once,
   * so "X" and "X" give "X" rather than "X·X"; a null part is dropped before joining.
   */
  fun buildByline(context: Context, publisher: String?, author: String?): String? {
    return setOfNotNull(publisher?.plainText(),
                        author?.plainText())
        .joinToString(separator = context.getString(AppResources.string.dot_separator)).plainText()
  }

  @Suppress("ComplexMethod")
  fun buildAttribution(context: Context,
                       publisherSectionLink: ValidSectionLink?,
                       publisherName: String?,
                       itemPrice: String?,
                       linkColor: Int,
                       typeface: Typeface?,
                       isAttributionYoutube: Boolean,
                       authorDisplayName: String?,
                       onClickLink: (ValidSectionLink) -> Unit): CharSequence {

    // The YouTube case ignores the publisher link, name and price and formats only the author name
    // into the service phrase; a null author becomes empty and the trim removes the leftover
    // whitespace.
    return if (isAttributionYoutube) {
      val attribution = context.getString(AppResources.string.on_service, authorDisplayName.orEmpty(), context.getString(
          AppResources.string.youtube)
      )
      attribution.trim()
    } else {
      // Unlike the byline, a list keeps duplicates, and a null publisher name or price is simply
      // left out of the join.
      val textJoiner = listOfNotNull(publisherName, itemPrice).joinToString(context.getString(AppResources.string.dot_separator))
      if (publisherSectionLink == null) {
        textJoiner
      } else {
        // Only when a publisher link exists is the joined text passed to the format extension with
        // the link, colour, typeface and click callback; otherwise the plain string is returned.
        textJoiner.format(listOf(publisherSectionLink), linkColor, typeface, false, onClick = onClickLink)
      }
    }
  }

  fun String.toEmailAddress(): String {
    return "@$this@mail.example"
  }

  fun buildReadMoreText(context: Context): CharSequence {
    // Only the first case-insensitive match of the app title is bolded; if the title is not found
    // the text comes back unstyled. Inclusive-exclusive means text inserted at the span start
    // takes the bold style and text inserted at its end does not.
    return SpannableString.valueOf(context.getString(AppResources.string.read_more_on_flipboard)).apply {
      "${context.getString(AppResources.string.flipboard_app_title)}".let { boldText ->
        this.indexOf(boldText, ignoreCase = true).takeIf { it != -1 }?.let { boldTextIndex ->
          this.setSpan(ReadMoreSpan(FlipboardApp.getInstance().getBoldTypeface()),
                       boldTextIndex,
                       boldTextIndex + boldText.length,
                       Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
      }
    }
  }

  fun buildGreeting(context: Context): String {
    val calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
    return calendar.run {
      // Hours 4 to 11 give morning and 12 to 18 give afternoon, so 18:59 is still afternoon; 19 to
      // 23 and 0 to 3 fall to evening, so 03:30 greets with evening.
      val greetingRes = when (get(Calendar.HOUR_OF_DAY)) {
        in 4..11 -> AppResources.string.today_tab_good_morning_greeting
        in 12..18 -> AppResources.string.today_tab_good_afternoon_greeting
        else -> AppResources.string.today_tab_good_evening_greeting
      }
      "${context.resources.getString(greetingRes)}${"\n"}${getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())} ${
        get(
            Calendar.DAY_OF_MONTH
        )
      }, ${get(Calendar.YEAR)}"
    }
  }
}
