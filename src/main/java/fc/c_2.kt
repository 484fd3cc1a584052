package fc

import Ib.l_2
import io.reactivex.rxjava3.subjects.PublishSubject

/** A subject: a stream whose values are pushed in by hand. */
class c_2<T : Any> private constructor(private val subject: PublishSubject<T>) : l_2<T>(subject) {
  /** toSerialized: safe to push into from any thread. */
  fun T0(): e_2<T> = e_2(subject.toSerialized())

  companion object {
    /** create */
    @JvmStatic
    fun <T : Any> V0(): c_2<T> = c_2(PublishSubject.create())
  }
}
