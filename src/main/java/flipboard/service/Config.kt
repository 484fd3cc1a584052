package flipboard.service

/**
 * The app's settings that the server may tune.
 */
class Config(
  /** How many sections the home carousel holds at most. */
  val maxFavoritesCount: Int = 10,
) {
  // Ad formats: the lowest app version that may request each (none: every version).
  var dfpMinAppVersionNative: String? = null
  var dfpMinAppVersionNativeBriefing: String? = null
  var dfpMinAppVersionNativeCustomTemplate: String? = null
  var dfpMinAppVersionNativeCustomTemplateBriefing: String? = null
  var dfpMinAppVersionLegacyVideoCustomTemplate: String? = null
  var dfpMinAppVersionLegacyVideoCustomTemplateBriefing: String? = null
  var dfpMinAppVersionPromotedStoryboardCustomTemplate: String? = null
  var dfpMinAppVersionPromotedCollectionCustomTemplate: String? = null
  var dfpMinAppVersionPromotedContentCustomTemplate: String? = null
  var dfpMinAppVersionFSACustomTemplate: String? = null

  /** By banner size ("300x250"): the lowest app version that may request it. */
  var dfpMinAppVersionBanner: Map<String, String?> = emptyMap()
  var dfpMinAppVersionBannerBriefing: Map<String, String?> = emptyMap()

  /** How long an ad server request may take. */
  var dfpMraidAdsTimeoutSeconds: Long = 10

  /** Whether Amazon's bids are left out of ad requests. */
  var disableAmazonTAM: Boolean = false
  var disableAmazonTAMBriefing: Boolean = false

  companion object {
    private val current = Config()

    @JvmStatic
    fun current(): Config = current
  }
}
