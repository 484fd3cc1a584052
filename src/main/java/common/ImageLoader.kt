package common

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Reads and writes values kept in preferences. */
object ImageLoader {
  fun getStringSet(preferences: SharedPreferences, key: String): Set<String>? = preferences.getStringSet(key, null)

  /** A Boolean property kept in [preferences] under [key], [default] until set. */
  fun booleanPreference(preferences: SharedPreferences, key: String, default: Boolean) = object : ReadWriteProperty<Any?, Boolean> {
    override fun getValue(thisRef: Any?, property: KProperty<*>) = preferences.getBoolean(key, default)

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
      preferences.edit().putBoolean(key, value).apply()
    }
  }
}
