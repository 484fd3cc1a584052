/*
 * Ends a stream when its view is detached from the window, by completing it through takeUntil on a
 * subject that the detach listener fires.
 */
package lifecycle

import android.view.View
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/** This stream until [view] is detached from its window. */
fun <T : Any> Observable<T>.autoDispose(view: View): Observable<T> {
  val detached = PublishSubject.create<Unit>()
  view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) = Unit

    override fun onViewDetachedFromWindow(v: View) {
      // The listener removes itself so that it fires at most once.
      v.removeOnAttachStateChangeListener(this)
      detached.onNext(Unit)
    }
  })
  return takeUntil(detached)
}
