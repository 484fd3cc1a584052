package experiments

import flipboard.service.FlipboardApp

/** The trial of the custom feed editor for new custom boards; users are in it unless the setting is off. */
object CustomFeedExperiment {
  fun isEnabled(): Boolean = FlipboardApp.getInstance().getPreferences().getBoolean("custom_feed_experiment", true)
}
