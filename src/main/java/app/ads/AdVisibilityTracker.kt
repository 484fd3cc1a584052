package app.ads

import android.os.SystemClock

/** Follows an ad view's time in sight: its first sight is the impression, each leaving ends a view. */
class AdVisibilityTracker(private val listener: Listener) {
  interface Listener {
    /** The ad was seen for the first time: by default its impression is tracked. */
    fun onImpression() = trackImpression()

    fun trackImpression() {}

    /** The ad left sight after [visibleTimeMs] in it. */
    fun onViewEnded(visibleTimeMs: Long) = onTimeSpent(visibleTimeMs)

    fun onTimeSpent(timeSpentMillis: Long) {}
  }

  private var visibleSince = -1L
  private var seen = false

  fun setVisible(visible: Boolean) {
    if (visible && visibleSince < 0) {
      visibleSince = SystemClock.elapsedRealtime()
      if (!seen) {
        seen = true
        listener.onImpression()
      }
    } else if (!visible && visibleSince >= 0) {
      listener.onViewEnded(SystemClock.elapsedRealtime() - visibleSince)
      visibleSince = -1
    }
  }

  fun onActiveChanged(active: Boolean) = setVisible(active)
}
