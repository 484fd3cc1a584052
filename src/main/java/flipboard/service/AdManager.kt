package flipboard.service

import adquery.AdQueryConfig
import ads.AdOptions
import app.ads.PackageViewHolder
import board.BrandSafetyTargetingKeys
import android.net.Uri
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.gui.FloatingViewCoordinator
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.util.Log2
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import measurement.AdWebSession
import java.util.TreeMap

/** The ads of one page, and where they were placed. */
object FLAdManager {
  @JvmField
  val log: Log2 = AdTracker.log

  /** An ad ready to be placed in a feed. */
  open class AdHolder(@JvmField val ad: Ad)

  enum class ImpressionType { IMPRESSION, SKIPPED }
}

/**
 * The ads of one page. It asks the server which ads the section's feed gets, loads them through
 * the ad pipeline ([PackageViewHolder]) and keeps them until the feed is scrolled to their
 * position, where [tryToPlaceAd] puts them.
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
  private var loading: Disposable? = null

  /**
   * Loads the next ad of [section] unless one is loading or waits to be placed: the server's ads
   * for the pages from [startPageIndex] on go to the ad server (a "dfp_redirect" ad, with the
   * first other ad as the header-bidding winner) or are tried in turn.
   */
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
  ) {
    if (isPreview || loading?.isDisposed == false || pendingAds.isNotEmpty()) return
    val neighboringUrls = getNeighboringUrls()
    val brandSafetyKeys = getBrandSafetyKeys()
    val slotConfig = AdQueryConfig(enablePromotedContent = ConfigProvider.config().enablePromotedContent)
    loading = FlipboardApp.instance.getApiClient().api().adQuery(sectionId, startPageIndex, visiblePageCount)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .flatMap { answer ->
        // Each ad's item knows its ad, whose tracking URLs the ad views report to.
        val ads = answer.result.orEmpty().onEach { it.item?.setFlintAd(it) }
        when {
          ads.isEmpty() -> io.reactivex.rxjava3.core.Observable.empty<AdTracker.AdHolder>()
          ads.any { it.sub_type == "dfp_redirect" } -> PackageViewHolder.fetchDfpRedirectAd(
            ads, pageWidthDp, pageHeightDp, false, true, true, slotConfig, neighboringUrls, section, ads.first().position, brandSafetyKeys,
          )
          else -> PackageViewHolder.fetchFirstAvailableAd(
            ads, pageWidthDp, pageHeightDp, false, true, true, slotConfig, neighboringUrls, section, ads.first().position, brandSafetyKeys,
          )
        }
      }
      .subscribe({ pendingAds += it }, { FLAdManager.log.warn("ad query failed: %s", it.message) })
  }

  /** Asks the server for the home screen's MRAID ad (the ads of "homescreen"); [onLoaded] gets its item. */
  fun fetchHomeScreenAd(onLoaded: (FeedItem) -> Unit): Disposable =
    FlipboardApp.instance.getApiClient().api().adQuery("homescreen", 0, 0)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({ answer ->
        answer.result.orEmpty().firstOrNull { it.item?.isMraidAd == true }?.let { onLoaded(it.item.apply { setFlintAd(it) }) }
      }, { FLAdManager.log.warn("home screen ad query failed: %s", it.message) })

  /** Places the loaded ads whose position is at most [toIndex] (all when [force]); returns them by index. */
  fun placeAds(fromIndex: Int, force: Boolean, toIndex: Int, scrolling: Boolean): Map<Int, FLAdManager.AdHolder> {
    val due = pendingAds.filter { it.ad.position <= toIndex || force }
    due.forEach {
      pendingAds.remove(it)
      tryToPlaceAd(it)
    }
    return getPlacedAds().filterValues { it in due }
  }

  fun onAdPlaced(adHolder: FLAdManager.AdHolder, section: Section, floatingViewCoordinator: FloatingViewCoordinator) {
    FLAdManager.log.info("ad %s placed in %s", adHolder.ad.ad_id, section.sectionId)
  }

  /** Reports [ad]'s impression; a skipped one (the ad server had no ad) tells its URLs so. */
  fun trackImpression(ad: Ad, urls: List<String>?, type: FLAdManager.ImpressionType) {
    if (type == FLAdManager.ImpressionType.SKIPPED) {
      AdTracker.send(urls?.map { Uri.parse(it).buildUpon().appendQueryParameter("skipped", "true").build().toString() })
    } else {
      AdTracker.logImpression(ad.impressionValue, AdTracker.EventType.IMPRESSION, urls, ad, activity.window.decorView)
    }
  }

  /** The placed ads before [index]: they have expired, and the page takes them out of its list. */
  fun expireAds(index: Int): List<FLAdManager.AdHolder> = getPlacedAds().headMap(index).values.toList()

  /** An [type] event of [flintAd] (its impression): its [urls] are called and its session told. */
  fun trackAdEvent(flintAd: Ad, urls: List<String>?, type: AdTracker.EventType, session: AdWebSession?, view: View) {
    if (type == AdTracker.EventType.IMPRESSION) AdTracker.logImpression(flintAd.impressionValue, type, urls, flintAd, view)
    else AdTracker.send(urls)
  }

  fun reset() {
    loading?.dispose()
    pendingAds.clear()
  }

  fun destroy() = reset()

  companion object {
    /** Whether video ads may bid ahead of the ad server (only where the settings allow it). */
    @JvmStatic
    fun isVastPrebidEnabled(): Boolean = FlipboardApp.instance.getPreferences().getBoolean("vast_prebid_enabled", false)
  }
}
