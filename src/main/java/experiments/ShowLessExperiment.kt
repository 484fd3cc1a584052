package experiments

import flipboard.service.FlipboardApp

/** The trial of the compact "show less" sheet; users are in it when the setting is on. */
object ShowLessExperiment {
  fun isEnabled(): Boolean = FlipboardApp.getInstance().getPreferences().getBoolean("show_less_sheet_experiment", false)
}
