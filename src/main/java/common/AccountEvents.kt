package common

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * The app's account and foreground state, fed by the activity lifecycle.
 */
object AccountEvents : Application.ActivityLifecycleCallbacks {
  private var startedActivities = 0

  fun isInForeground(): Boolean = startedActivities > 0

  override fun onActivityStarted(activity: Activity) {
    startedActivities++
  }

  override fun onActivityStopped(activity: Activity) {
    startedActivities--
  }

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
  override fun onActivityResumed(activity: Activity) = Unit
  override fun onActivityPaused(activity: Activity) = Unit
  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
  override fun onActivityDestroyed(activity: Activity) = Unit
}
