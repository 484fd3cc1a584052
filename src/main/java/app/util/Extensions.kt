package app.util

import android.net.Uri
import io.reactivex.rxjava3.core.Observable
import toolbox.RxUtils

/** This stream, requested on an io thread and delivered on the main thread. */
fun <T : Any> Observable<T>.applySchedulers(): Observable<T> = RxUtils.applySchedulers(this)

/** The host of this URL without a leading "www.", or null when it has none. */
fun String.extractHost(): String? = Uri.parse(this).host?.removePrefix("www.")?.takeIf { it.isNotEmpty() }
