package subscribers

import io.reactivex.rxjava3.observers.DisposableObserver

/** Subscribes a stream for its side effects: its values and errors are dropped. */
class SilentObserver<T : Any> : DisposableObserver<T>() {
  override fun onNext(value: T) = Unit

  override fun onError(e: Throwable) = Unit

  override fun onComplete() = Unit
}
