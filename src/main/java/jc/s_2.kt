package jc

/** Collection helpers. */
object s_2 {
  /** listOf */
  @JvmStatic
  fun <T> n(vararg elements: T): Collection<T> = elements.toList()
}
