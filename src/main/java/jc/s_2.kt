package jc

/** Collection helpers the code names by their compiled form. */
object s_2 {
  /** The last element of [elements], or null when there is none. */
  fun <T> B0(elements: Iterable<T>): T? = elements.lastOrNull()

  /** The first element of [list], or null when it is empty. */
  fun <T> q0(list: List<T>): T? = list.firstOrNull()

  /** listOf */
  @JvmStatic
  fun <T> n(vararg elements: T): Collection<T> = elements.toList()
}
