/*
 * Subscribes a stream with its values moved to the main thread, and disposes that subscription
 * when the activity is destroyed. bind only pairs the stream with the activity, and nothing runs
 * until subscribe is called.
 */
package subscribers

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import flipboard.activities.FlipboardActivity
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer

/** Streams bound to a screen: their values come on the main thread until the screen is destroyed. */
object ActivityBinding {
  fun <T : Any> bind(stream: Observable<T>, activity: FlipboardActivity): Bound<T> = Bound(stream, activity)

  class Bound<T : Any>(private val stream: Observable<T>, private val activity: FlipboardActivity) {
    fun subscribe(consumer: Consumer<in T>): Disposable {
      val handle = stream.observeOn(AndroidSchedulers.mainThread()).subscribe(consumer)
      // Each subscribe call adds its own observer after subscribing, so the lifecycle's destroy
      // event disposes exactly this handle.
      activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) = handle.dispose()
      })
      // Returned so the caller can dispose it before the activity is destroyed.
      return handle
    }
  }
}
