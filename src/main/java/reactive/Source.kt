package reactive

import Ib.l_2

/** A stream source. */
typealias Source<T> = Ib.o_2<T>

object Stream {
  @JvmStatic
  fun <T : Any> just(value: T): l_2<T> = l_2.d0(value)
}
