package flipboard.service

import android.view.View
import flipboard.model.Ad
import measurement.AdWebSession

/** Places a section's ads in its feed and reports what happens to them. */
class AdManager {
  /** An [type] event of [flintAd] (its impression): its [urls] are called and its session told. */
  fun trackAdEvent(flintAd: Ad, urls: List<String>?, type: AdTracker.EventType, session: AdWebSession?, view: View) {
    if (type == AdTracker.EventType.IMPRESSION) AdTracker.logImpression(flintAd.impressionValue, type, urls, flintAd, view)
    else AdTracker.send(urls)
  }

  companion object {
    /** Whether video ads may bid ahead of the ad server (only where the settings allow it). */
    @JvmStatic
    fun isVastPrebidEnabled(): Boolean = FlipboardApp.instance.getPreferences().getBoolean("vast_prebid_enabled", false)
  }
}
