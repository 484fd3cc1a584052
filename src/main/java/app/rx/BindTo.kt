package app.rx

import android.view.View
import io.reactivex.rxjava3.core.Observable
import rxlife.ViewBinder

/** This stream, ending when [view] leaves its window. */
fun <T : Any> Observable<T>.bindTo(view: View): Observable<T> = ViewBinder.bind(this, view)
