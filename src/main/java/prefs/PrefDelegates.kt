package prefs

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Properties kept in preferences. */
object PrefDelegates {
  /** A String property kept in [store] under [key], null until set. */
  fun string(store: SharedPreferences, key: String) = object : ReadWriteProperty<Any?, String?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): String? = store.getString(key, null)

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
      store.edit().putString(key, value).apply()
    }
  }

  /** A property kept by the delegate that [create] makes on its first use. */
  fun <T> lazyDelegate(create: () -> ReadWriteProperty<Any?, T>) = object : ReadWriteProperty<Any?, T> {
    private val delegate by lazy(create)

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = delegate.getValue(thisRef, property)

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = delegate.setValue(thisRef, property, value)
  }
}
