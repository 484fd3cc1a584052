package flipboard.service

import java.util.Locale

/** The guide of topics and magazines to follow, in an edition per language and country. */
object ContentGuide {
  /** The edition for the device's language and country, such as en_US. */
  fun getCurrentEdition(): String? = Locale.getDefault().toString()
}
