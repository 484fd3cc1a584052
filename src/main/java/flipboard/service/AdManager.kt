package flipboard.service

import android.view.View
import ads.AdOptions
import board.BrandSafetyTargetingKeys
import flipboard.activities.FlipboardActivity
import flipboard.gui.FloatingViewCoordinator
import flipboard.model.Ad
import flipboard.util.Log2
import measurement.AdWebSession
import java.util.TreeMap

/** The ads of one page, and where they were placed. */
object FLAdManager {
  @JvmField
  val log: Log2 = Log2.getLogger("ads")

  /** An ad ready to be placed in a feed. */
  open class AdHolder(@JvmField val ad: Ad)

  enum class ImpressionType { IMPRESSION, SKIPPED }
}

/**
 * The ads of one page. It keeps the ads it has loaded and places each where the feed may take
 * one; it has none until ads are loaded, so it places nothing then.
 */
class AdManager(
  private val activity: FlipboardActivity,
  private val isPreview: Boolean,
  private val options: AdOptions,
  private val getPlacedAds: () -> TreeMap<Int, FLAdManager.AdHolder>,
  private val tryToPlaceAd: (FLAdManager.AdHolder) -> Unit,
) {
  /** The loaded ads not placed yet, in the order they came. */
  private val pendingAds = mutableListOf<FLAdManager.AdHolder>()

  fun fetchAds(
    section: Section,
    sectionId: String?,
    pageWidthDp: Int,
    pageHeightDp: Int,
    startPageIndex: Int,
    visiblePageCount: Int,
    isLandscape: Boolean,
    floatingViewCoordinator: FloatingViewCoordinator,
    getNeighboringUrls: () -> List<String>,
    getBrandSafetyKeys: () -> BrandSafetyTargetingKeys,
  ) = Unit

  /** Places the loaded ads whose position lies between [fromIndex] and [toIndex]; returns them by index. */
  fun placeAds(fromIndex: Int, force: Boolean, toIndex: Int, scrolling: Boolean): Map<Int, FLAdManager.AdHolder> {
    val due = pendingAds.filter { it.ad.position in (fromIndex + 1)..toIndex || force }
    due.forEach {
      pendingAds.remove(it)
      tryToPlaceAd(it)
    }
    return getPlacedAds().filterValues { it in due }
  }

  fun onAdPlaced(adHolder: FLAdManager.AdHolder, section: Section, floatingViewCoordinator: FloatingViewCoordinator) = Unit

  fun trackImpression(ad: Ad, urls: List<String>?, type: FLAdManager.ImpressionType) = Unit

  /** Drops the placed ads before [index] and returns them. */
  fun expireAds(index: Int): List<FLAdManager.AdHolder> = getPlacedAds().headMap(index).values.toList()

  /** An [type] event of [flintAd] (its impression): its [urls] are called and its session told. */
  fun trackAdEvent(flintAd: Ad, urls: List<String>?, type: AdTracker.EventType, session: AdWebSession?, view: View) {
    if (type == AdTracker.EventType.IMPRESSION) AdTracker.logImpression(flintAd.impressionValue, type, urls, flintAd, view)
    else AdTracker.send(urls)
  }

  fun reset() = pendingAds.clear()

  fun destroy() = pendingAds.clear()

  companion object {
    /** Whether video ads may bid ahead of the ad server (only where the settings allow it). */
    @JvmStatic
    fun isVastPrebidEnabled(): Boolean = FlipboardApp.instance.getPreferences().getBoolean("vast_prebid_enabled", false)
  }
}
