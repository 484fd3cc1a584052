package flipboard.service

/** Hands out the app's current [Config]. */
object ConfigProvider {
  fun getConfig(): Config = Config.current()

  fun config(): Config = Config.current()
}

object SettingsProvider {
  fun settings(): Config = Config.current()
}

/** Settings a developer sets on the device. */
object DevSettings {
  /** The ad unit every ad request goes to instead of its own, when set. */
  fun dfpUnitOverride(): String? = FlipboardApp.instance.getPreferences().getString("dfp_unit_override", null)
}
