package rx

/** A value that may be missing (null). */
class ValueHolder<T>(private val value: T) {
  fun get(): T = value
}
