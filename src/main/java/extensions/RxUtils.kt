package extensions

import android.net.Uri
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

object RxUtils {
  /** [stream], making its request on an io thread. */
  fun <T : Any> subscribeInBackground(stream: Observable<T>): Observable<T> = stream.subscribeOn(Schedulers.io())

  /** [stream], delivering its values on a background thread. */
  fun <T : Any> observeInBackground(stream: Observable<T>): Observable<T> = stream.observeOn(Schedulers.io())

  /** [url] as an absolute http(s) link without its fragment, or null when it is not one. */
  fun normalizeUrl(url: String): String? {
    val uri = Uri.parse(url.trim())
    if (uri.scheme != "http" && uri.scheme != "https" || uri.host.isNullOrEmpty()) return null
    return uri.buildUpon().fragment(null).build().toString()
  }
}
