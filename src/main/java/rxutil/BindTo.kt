/*
 * Makes a stream deliver on the main thread and end when a lifecycle owner is destroyed, by
 * completing a subject from the destroy callback.
 */
package rxutil

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.CompletableSubject

/** This stream on the main thread, until [owner] (a screen) is destroyed. */
fun <T : Any> Observable<T>.bindTo(owner: LifecycleOwner): Observable<T> {
  val destroyed = CompletableSubject.create()
  owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
    override fun onDestroy(owner: LifecycleOwner) = destroyed.onComplete()
  })
  // In RxJava 3, takeUntil also stops when its other source completes, so the destroy event ends
  // this stream with onComplete.
  return observeOn(AndroidSchedulers.mainThread()).takeUntil(destroyed.toObservable<Unit>())
}
