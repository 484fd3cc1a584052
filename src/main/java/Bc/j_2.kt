package Bc

/** Range helpers the code names by their compiled form. */
object j_2 {
  /** [value], at most [maximum]. */
  fun h(value: Int, maximum: Int): Int = value.coerceAtMost(maximum)
}
