package rxutil

import Ib.l_2
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

object RxUtils {
  /** [stream] delivering its values on the main thread. */
  fun <T : Any> deliverOnMain(stream: l_2<T>): l_2<T> = observeOnMain(stream)

  fun <T : Any> observeOnMain(stream: l_2<T>): l_2<T> = l_2(stream.observeOn(AndroidSchedulers.mainThread()))

  fun <T : Any> subscribeOnIo(stream: l_2<T>): l_2<T> = l_2(stream.subscribeOn(Schedulers.io()))

  /** [stream] working on an io thread and delivering on the main thread. */
  fun <T : Any> ioToMain(stream: l_2<T>): l_2<T> = observeOnMain(subscribeOnIo(stream))

  /** [stream] working on an io thread and delivering on the main thread. */
  fun <T : Any> applySchedulers(stream: l_2<T>): l_2<T> = ioToMain(stream)

  /** The stream itself: it is already an observable. */
  fun <T : Any> toObservable(stream: l_2<T>): l_2<T> = stream

  fun isNotNullOrEmpty(list: List<*>?): Boolean = !list.isNullOrEmpty()

  fun hasItems(list: List<*>?): Boolean = !list.isNullOrEmpty()
}
