package flipboard.service

/** Features that are turned on or off for the app as a whole. */
object FeatureFlags {
  class Config {
    /** Magazine owners may pin an item to the top of their magazine. */
    var enableVenetiaMagazineAdvancement: Boolean = true
  }

  private val config = Config()

  fun getConfig(): Config = config
}
