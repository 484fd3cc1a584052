/*
 * Returns the application's private preferences file named "app", shared with FlipboardApp.
 */
package flipboard.service

import android.content.SharedPreferences

/** The app's settings. */
object Prefs {
  fun getSharedPreferences(): SharedPreferences = FlipboardApp.getInstance().getPreferences()
}
