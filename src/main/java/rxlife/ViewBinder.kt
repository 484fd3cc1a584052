/*
 * Wraps a stream so that it completes when the view is detached from its window. When the
 * subscriber disposes, it stops listening to both the source and the view.
 */
package rxlife

import android.view.View
import io.reactivex.rxjava3.core.Observable

/** Streams bound to a view: they end when the view leaves its window. */
object ViewBinder {
  fun <T : Any> bind(stream: Observable<T>, view: View): Observable<T> = Observable.create { emitter ->
    val listener = object : View.OnAttachStateChangeListener {
      override fun onViewAttachedToWindow(v: View) = Unit
      override fun onViewDetachedFromWindow(v: View) = emitter.onComplete()
    }
    view.addOnAttachStateChangeListener(listener)
    val disposable = stream.subscribe(emitter::onNext, emitter::tryOnError, emitter::onComplete)
    // This runs on dispose and after completion or error, so the listener is removed however the
    // stream ends.
    emitter.setCancellable {
      disposable.dispose()
      view.removeOnAttachStateChangeListener(listener)
    }
  }
}
