package privacy

import flipboard.service.FlipboardApp

/** The privacy settings handed to Amazon's bidder. */
object AmazonTamConfig {
  /** The user's US privacy (CCPA) string, when the app has one. */
  fun usPrivacyString(): String? = FlipboardApp.instance.getPreferences().getString("IABUSPrivacy_String", null)
}
