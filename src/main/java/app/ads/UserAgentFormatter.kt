package app.ads

import java.util.Locale

object UserAgentFormatter {
  /** The languages the app's texts are written in. */
  private val supportedLanguages = setOf("en")

  /** Whether the device's language is one the app's texts are written in. */
  fun isLocaleSupported(): Boolean = Locale.getDefault().language in supportedLanguages
}
