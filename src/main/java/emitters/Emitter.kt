package emitters

/** Takes a stream's values, then its end or its error. */
interface Emitter<T> {
  fun onNext(value: T)
  fun onComplete()
  fun onError(error: Throwable)
}
