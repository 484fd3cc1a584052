package app.ads

import android.content.Context
import flipboard.service.FlipboardApp

/** Which tips the user has been shown, kept across starts. */
object TooltipPreferences {
  private fun preferences() = FlipboardApp.getInstance().getSharedPreferences("tooltips", Context.MODE_PRIVATE)

  fun wasShown(id: String): Boolean = preferences().getBoolean(id, false)

  fun setShown(id: String, shown: Boolean) {
    preferences().edit().putBoolean(id, shown).apply()
  }
}
