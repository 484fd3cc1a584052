package common

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A property computed by [initializer] on first read, which may later be set. */
class MutableLazy<T>(private val initializer: () -> T) : ReadWriteProperty<Any?, T> {
  private var value: Any? = UNSET

  @Suppress("UNCHECKED_CAST")
  override fun getValue(thisRef: Any?, property: KProperty<*>): T {
    if (value === UNSET) value = initializer()
    return value as T
  }

  override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
    this.value = value
  }

  private object UNSET
}
