// Stand-in for Google Mobile Ads (no served version of the SDK has the parts the app uses): the
// called members of com.google.android.gms.ads. It serves the ad that the run or the test
// registered for an ad unit (a native ad, a custom format ad, or a banner size), and a no-fill
// error otherwise; loads answer on the main thread, as the SDK's do. The ad debug menu is a plain
// dialog naming the unit.
package com.google.android.gms.ads

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.formats.AdManagerAdViewOptions
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeCustomFormatAd

object MobileAds {
  /** By ad unit id: the ad served for it (a [NativeAd], a [NativeCustomFormatAd] or a banner [AdSize]). */
  private val inventory = mutableMapOf<String, Any>()

  /** Every request sent, with its ad unit id, oldest first. */
  val requests = mutableListOf<Pair<String, AdManagerAdRequest>>()

  @JvmStatic
  fun initialize(context: Context) = Unit

  /** Shows the ad inspector for [adUnitId]: here, a dialog naming the unit. */
  @JvmStatic
  fun openDebugMenu(context: Context, adUnitId: String) {
    AlertDialog.Builder(context).setTitle("Ad debug menu").setMessage(adUnitId).setPositiveButton(android.R.string.ok, null).show()
  }

  /** Serves [ad] (a NativeAd, a NativeCustomFormatAd or a banner AdSize) to requests for [adUnitId]. */
  fun registerAd(adUnitId: String, ad: Any) = synchronized(this) { inventory[adUnitId] = ad }

  fun clearAds() = synchronized(this) { inventory.clear(); requests.clear() }

  internal fun inventory(adUnitId: String, request: AdManagerAdRequest): Any? = synchronized(this) {
    requests += adUnitId to request
    inventory[adUnitId]
  }

  internal fun onMain(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post(action)
  }
}

open class AdListener {
  open fun onAdFailedToLoad(adError: LoadAdError) {}
  open fun onAdImpression() {}
  open fun onAdLoaded() {}
  open fun onAdOpened() {}
  open fun onAdClicked() {}
}

class LoadAdError(val code: Int, val message: String)

object AdRequest {
  const val ERROR_CODE_NO_FILL = 3
}

class AdSize(val width: Int, val height: Int) {
  override fun equals(other: Any?) = other is AdSize && other.width == width && other.height == height
  override fun hashCode() = width * 31 + height
}

class ResponseInfo(val mediationAdapterClassName: String?)

class MediaContent(private val video: Boolean) {
  fun hasVideoContent(): Boolean = video
}

class VideoOptions private constructor() {
  class Builder {
    fun setCustomControlsRequested(requested: Boolean) = this
    fun build() = VideoOptions()
  }
}

/** Loads native, custom format and banner ads for one ad unit. */
class AdLoader private constructor(private val builder: Builder) {
  /** Serves the unit's registered ad to the matching loader, or fails with no fill. */
  fun loadAd(request: AdManagerAdRequest) {
    val ad = MobileAds.inventory(builder.adUnitId, request)
    MobileAds.onMain {
      val listener = builder.adListener
      val format = (ad as? NativeCustomFormatAd)?.let { builder.customFormats[it.customFormatId] }
      when {
        format != null -> ad.also { it.bind(listener, format.second) }.let { format.first.onCustomFormatAdLoaded(it) }
        ad is NativeAd && builder.nativeAdListener != null -> builder.nativeAdListener!!.onNativeAdLoaded(ad.also { it.adListener = listener })
        ad is AdSize && ad in builder.bannerSizes -> builder.bannerListener!!.onAdManagerAdViewLoaded(
          AdManagerAdView(builder.context).also { it.adUnitId = builder.adUnitId; it.serve(ad, listener) },
        )
        else -> return@onMain listener?.onAdFailedToLoad(LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill")) ?: Unit
      }
      listener?.onAdLoaded()
    }
  }

  class Builder(internal val context: Context, internal val adUnitId: String) {
    internal var adListener: AdListener? = null
    internal var nativeAdListener: NativeAd.OnNativeAdLoadedListener? = null
    internal val customFormats = mutableMapOf<String, Pair<NativeCustomFormatAd.OnCustomFormatAdLoadedListener, NativeCustomFormatAd.OnCustomClickListener?>>()
    internal var bannerListener: OnAdManagerAdViewLoadedListener? = null
    internal var bannerSizes = emptyList<AdSize>()

    fun withNativeAdOptions(options: NativeAdOptions) = this
    fun withAdManagerAdViewOptions(options: AdManagerAdViewOptions) = this
    fun withAdListener(listener: AdListener) = apply { adListener = listener }
    fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener) = apply { nativeAdListener = listener }

    fun forCustomFormatAd(
      customFormatId: String,
      listener: NativeCustomFormatAd.OnCustomFormatAdLoadedListener,
      clickListener: NativeCustomFormatAd.OnCustomClickListener?,
    ) = apply { customFormats[customFormatId] = listener to clickListener }

    fun forAdManagerAdView(listener: OnAdManagerAdViewLoadedListener, vararg adSizes: AdSize) = apply {
      bannerListener = listener
      bannerSizes = adSizes.toList()
    }

    fun build() = AdLoader(this)
  }
}
