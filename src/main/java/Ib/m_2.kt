package Ib

import io.reactivex.rxjava3.core.ObservableEmitter

/**
 * The emitter of [l_2.n]: e hands a value on, onComplete ends the stream.
 */
interface m_2<out T : Any> {
  fun e(value: @UnsafeVariance T)
  fun onComplete()

  companion object {
    fun <T : Any> of(emitter: ObservableEmitter<T>): m_2<T> = object : m_2<T> {
      override fun e(value: T) = emitter.onNext(value)
      override fun onComplete() = emitter.onComplete()
    }
  }
}
