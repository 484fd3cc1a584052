/*
 * Gathers small helpers for RxJava threading and for sets and floats.
 */
package toolbox

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

object RxUtils {
  /** Subscribes to [stream] on an io thread and delivers its values on the main thread. */
  fun <T : Any> applySchedulers(stream: Observable<T>): Observable<T> =
    stream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

  /**
   * Followed by observeOnUi, this gives the same chain as applySchedulers.
   */
  fun <T : Any> subscribeOnIo(stream: Observable<T>): Observable<T> = stream.subscribeOn(Schedulers.io())

  fun <T : Any> observeOnUi(stream: Observable<T>): Observable<T> = stream.observeOn(AndroidSchedulers.mainThread())

  fun addElement(set: MutableSet<String>, element: String) {
    // A duplicate leaves the set unchanged; the result of add is dropped.
    set.add(element)
  }

  /**
   * coerceIn throws when min exceeds max; clamp(1.5f, 0f, 1f) gives 1f.
   */
  fun clamp(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)
}
