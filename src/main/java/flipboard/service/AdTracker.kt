package flipboard.service

import android.content.Intent
import android.net.Uri
import android.view.View
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.item.DfpBannerView
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.util.Log2
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Reports what happens to ads: each event calls the tracking URLs the ad server gave the ad
 * (impressions, clicks, views, expanding and collapsing), off the main thread.
 */
object AdTracker {
  @JvmField
  val log: Log2 = Log2.getLogger("ads")

  enum class EventType { IMPRESSION, CLICK, VIEWED, METRIC }

  /** A loaded ad, ready to be placed in a feed, with what its loading added to it. */
  open class AdHolder(ad: Ad) : FLAdManager.AdHolder(ad) {
    var brandSafetyKeys: BrandSafetyKeys? = null
    var dfpView: DfpBannerView? = null
  }

  private val client by lazy { OkHttpClient() }

  /** Calls each of [urls]; a failed call is only logged. */
  fun send(urls: List<String>?) {
    urls.orEmpty().forEach { url ->
      Schedulers.io().scheduleDirect {
        runCatching { client.newCall(Request.Builder().url(url).build()).execute().close() }
          .onFailure { log.warn("tracking call failed: %s", url) }
      }
    }
  }

  /** A click on [ad]: its click URLs are called, and an ad server ad records it on [assetName]. */
  @JvmStatic
  @JvmOverloads
  fun trackClick(urls: List<String>?, ad: Ad?, dfpAd: Any? = null, assetName: String? = null) {
    log.info("click on ad %s", ad?.ad_id)
    send(urls)
    if (dfpAd is NativeCustomFormatAd && assetName != null) dfpAd.performClick(assetName)
  }

  /** [ad] was seen: its impression URLs are called once. */
  @JvmStatic
  fun logImpression(value: String?, type: EventType, urls: List<String>?, ad: Ad, view: View) {
    if (ad.impressionLogged) return
    ad.impressionLogged = true
    log.info("%s of ad %s (%s)", type, ad.ad_id, value)
    send(urls)
  }

  /** The ad was in sight for [visibleMs]: its viewed URL is called with that time. */
  @JvmStatic
  fun trackViewed(url: String, visibleMs: Long, item: Any?, section: Any?, fromHome: Boolean) {
    send(listOf(Uri.parse(url).buildUpon().appendQueryParameter("visible_ms", visibleMs.toString()).build().toString()))
  }

  /** A metric of an MRAID ad (expanded, collapsed): [url] is called when there is one. */
  @JvmStatic
  fun trackMetric(url: String?, ad: Ad?, isMraid: Boolean, fromHome: Boolean) {
    if (url != null) send(listOf(url))
  }

  /** Opens [url], where an ad leads, in the browser. */
  @JvmStatic
  fun openAdUrl(activity: FlipboardActivity, section: Section?, ad: Ad?, url: String) {
    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
  }
}
