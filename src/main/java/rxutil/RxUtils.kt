package rxutil

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

object RxUtils {
  /** [stream] delivering its values on the main thread. */
  fun <T : Any> deliverOnMain(stream: Observable<T>): Observable<T> = observeOnMain(stream)

  fun <T : Any> observeOnMain(stream: Observable<T>): Observable<T> = stream.observeOn(AndroidSchedulers.mainThread())

  fun <T : Any> subscribeOnIo(stream: Observable<T>): Observable<T> = stream.subscribeOn(Schedulers.io())

  /** [stream] working on an io thread and delivering on the main thread. */
  fun <T : Any> ioToMain(stream: Observable<T>): Observable<T> = observeOnMain(subscribeOnIo(stream))

  /** [stream] working on an io thread and delivering on the main thread. */
  fun <T : Any> applySchedulers(stream: Observable<T>): Observable<T> = ioToMain(stream)

  /** The stream itself: it is already an observable. */
  fun <T : Any> toObservable(stream: Observable<T>): Observable<T> = stream

  fun isNotNullOrEmpty(list: List<*>?): Boolean = !list.isNullOrEmpty()

  fun hasItems(list: List<*>?): Boolean = !list.isNullOrEmpty()
}
