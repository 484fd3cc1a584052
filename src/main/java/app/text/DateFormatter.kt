package app.text

import android.content.Context
import android.text.format.DateUtils

object DateFormatter {
  /** How long ago [time] (ms) was, "5 min. ago"; [abbreviate] the shortest form, "5m". */
  fun formatDate(time: Long, context: Context, abbreviate: Boolean): CharSequence =
    DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
      if (abbreviate) DateUtils.FORMAT_ABBREV_ALL else DateUtils.FORMAT_ABBREV_RELATIVE)
}
