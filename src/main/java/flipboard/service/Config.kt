package flipboard.service

/**
 * The app's settings that the server may tune.
 */
class Config(
  /** How many sections the home carousel holds at most. */
  val maxFavoritesCount: Int = 10,
  /** In-app messages come from the store only, not from the server. */
  val disableUserCommsApi: Boolean = false,
  val communityGuidelinesURLString: String? = "https://news.example.org/community-guidelines",
  /** A happy user: this many days without a crash, ... */
  val happyUserMinimumDaysSinceLastCrash: Int = 7,
  /** ... this many items opened since the last crash, ... */
  val happyUserMinimumDetailViewsSinceLastCrash: Int = 5,
  /** ... a language the app is written in, when this is set, ... */
  val happyUserHasOwnLocale: Boolean = true,
  /** ... and an active user: at least this many launches in the last [activeUserMinimumAppUsesPeriod] days. */
  val activeUserMinimumAppUsesLastPeriod: Int = 3,
  val activeUserMinimumAppUsesPeriod: Int = 7,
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

  /** Whether promoted collections and promoted content may fill a feed's ad slots. */
  var enablePromotedContent: Boolean = true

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

  /** Saved home carousel state older than this is not restored. */
  val maxStateRestoreAgeSeconds: Long = 3600
}
