package common

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * The app's account and foreground state, fed by the activity lifecycle.
 */
object AccountEvents : Application.ActivityLifecycleCallbacks {
  private var startedActivities = 0
  private val openActivities = mutableListOf<Activity>()
  private val bus = PublishSubject.create<Event>().toSerialized()

  /** A change of the signed-in account, told to each open screen ([getActivity]). */
  sealed class Event(private val activity: Activity) {
    fun getActivity(): Activity = activity

    /** Another account is signed in. */
    class UserChanged(activity: Activity) : Event(activity)

    /** The account signed in was just made; a [UserChanged] follows. */
    class UserCreated(activity: Activity) : Event(activity)
  }

  fun events(): Observable<Event> = bus

  /** Tells each open screen that another account is signed in, one just made if [created]. */
  fun onUserChanged(created: Boolean) {
    openActivities.toList().forEach {
      if (created) bus.onNext(Event.UserCreated(it))
      bus.onNext(Event.UserChanged(it))
    }
  }

  fun isInForeground(): Boolean = startedActivities > 0

  override fun onActivityStarted(activity: Activity) {
    startedActivities++
  }

  override fun onActivityStopped(activity: Activity) {
    startedActivities--
  }

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    openActivities += activity
  }

  override fun onActivityDestroyed(activity: Activity) {
    openActivities -= activity
  }

  override fun onActivityResumed(activity: Activity) = Unit
  override fun onActivityPaused(activity: Activity) = Unit
  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
}
