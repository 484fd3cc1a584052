package tools

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

object RxUtil {
  /** [stream], delivering its values on the main thread. */
  fun <T : Any> mainThread(stream: Observable<T>): Observable<T> = stream.observeOn(AndroidSchedulers.mainThread())

  /** [stream], requested on an io thread and delivered on the main thread. */
  fun <T : Any> backgroundToMain(stream: Observable<T>): Observable<T> =
    stream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}
