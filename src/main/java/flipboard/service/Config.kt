package flipboard.service

/**
 * The app's settings that the server may tune.
 */
class Config(
  /** How many sections the home carousel holds at most. */
  val maxFavoritesCount: Int = 10,
) {
  companion object {
    private val current = Config()

    @JvmStatic
    fun current(): Config = current
  }

  /** Saved home carousel state older than this is not restored. */
  val maxStateRestoreAgeSeconds: Long = 3600
}
