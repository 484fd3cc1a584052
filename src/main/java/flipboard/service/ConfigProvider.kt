package flipboard.service

/** Hands out the app's current [Config]. */
object ConfigProvider {
  fun getConfig(): Config = Config.current()
}
