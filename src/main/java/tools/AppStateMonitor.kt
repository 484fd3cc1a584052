/*
 * Counts started activities across the app. It posts Foreground when the count leaves zero and
 * Background when it returns to zero, so moving from one started activity to another posts
 * nothing.
 */
package tools

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.reactivex.rxjava3.core.Observable
import rx.EventBus

/** Tells when the app comes to the foreground or goes to the background. */
object AppStateMonitor {
  sealed class Event {
    object Foreground : Event()
    object Background : Event()
  }

  private val bus = EventBus<Event>()
  /**
   * Changed only from the lifecycle callbacks; activities started before register are not counted.
   */
  private var started = 0

  /** Starts following the activities of [app]. */
  fun register(app: Application) = app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
    override fun onActivityStarted(activity: Activity) {
      // Post-increment compares the old value, so only the first start posts.
      if (started++ == 0) bus.post(Event.Foreground)
    }

    override fun onActivityStopped(activity: Activity) {
      // Pre-decrement compares the new value, so only the last stop posts.
      if (--started == 0) bus.post(Event.Background)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
  })

  fun events(): Observable<Event> = bus.events()
}
