/*
 * Builds the settings screen in code: one checkbox per SWITCHES entry, showing and saving its
 * boolean preference.
 */
package flipboard.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.LinearLayout
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.service.Prefs

/** The settings screen: the app's switches, each kept in the preferences. */
class FLPreferenceActivity : FlipboardActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    val prefs = Prefs.getSharedPreferences()
    for ((key, title) in SWITCHES) {
      list.addView(CheckBox(this).apply {
        setText(title)
        // An unset key reads as false, so its box starts unchecked.
        isChecked = prefs.getBoolean(key, false)
        // Each toggle is saved at once through apply(), which writes in the background.
        setOnCheckedChangeListener { _, checked -> prefs.edit().putBoolean(key, checked).apply() }
      })
    }
    setContentView(list)
  }

  companion object {
    /**
     * Preference key and title string pairs; each pair adds one checkbox.
     */
    private val SWITCHES = listOf("pref_key_enable_dfp_debug_menu_in_toolbar" to R.string.pref_dfp_debug_menu_title)

    fun start(context: Context) {
      context.startActivity(Intent(context, FLPreferenceActivity::class.java))
    }
  }
}
