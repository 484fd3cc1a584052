package rx

import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

/** An observer that takes whatever a stream delivers, errors included, and does nothing with it. */
open class ObserverAdapter<T : Any> : Observer<T> {
  override fun onSubscribe(d: Disposable) = Unit
  override fun onNext(t: T) = Unit
  override fun onError(e: Throwable) = Unit
  override fun onComplete() = Unit
}
