package util

/** A value that may be missing: a [rx.ValueHolder] of a T or null. */
typealias OptionalValue<T> = rx.ValueHolder<T?>
