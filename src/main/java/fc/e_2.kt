package fc

import Ib.l_2
import emitters.Emitter
import io.reactivex.rxjava3.subjects.Subject

/** A serialized subject: its values go to the streams subscribed to it. */
class e_2<T : Any>(private val subject: Subject<T>) : l_2<T>(subject), Emitter<T> {
  /** onNext */
  fun e(value: T) = subject.onNext(value)

  override fun onNext(value: T) = subject.onNext(value)

  override fun onComplete() = subject.onComplete()

  override fun onError(error: Throwable) = subject.onError(error)

  /** hasObservers: someone still listens (none once the subject ended). */
  fun S0(): Boolean = subject.hasObservers()
}
