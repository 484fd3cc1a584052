package config

import flipboard.service.FlipboardApp

/** The swipe gesture on feed items, which the setting "feed_item_touch_enabled" turns on. */
object FeatureConfig {
  fun isEnabled(): Boolean = FlipboardApp.instance.getPreferences().getBoolean("feed_item_touch_enabled", false)
}
