// Stand-in for Google Mobile Ads' Ad Manager requests and banner views (see MobileAds.kt).
package com.google.android.gms.ads.admanager

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.ResponseInfo

/** A request: its custom targeting, publisher-provided id and content URLs. */
class AdManagerAdRequest private constructor(
  val customTargeting: Map<String, Any>,
  val publisherProvidedId: String?,
  val contentUrl: String?,
  val neighboringContentUrls: List<String>,
) {
  class Builder {
    private val targeting = linkedMapOf<String, Any>()
    private var ppid: String? = null
    private var contentUrl: String? = null
    private var neighboring = emptyList<String>()

    fun addCustomTargeting(key: String, value: String) = apply { targeting[key] = value }
    fun addCustomTargeting(key: String, values: List<String>) = apply { targeting[key] = values }
    fun setPublisherProvidedId(id: String) = apply { ppid = id }
    fun setContentUrl(url: String) = apply { contentUrl = url }
    fun setNeighboringContentUrls(urls: List<String>) = apply { neighboring = urls }
    fun build() = AdManagerAdRequest(targeting, ppid, contentUrl, neighboring)
  }
}

/** A banner: shows the registered banner of its ad unit when one of its sizes fits, as a plain placeholder of its size. */
class AdManagerAdView(context: Context) : FrameLayout(context) {
  var adUnitId: String? = null
  var adListener: AdListener? = null
  var adSize: AdSize? = null
    private set
  var responseInfo: ResponseInfo? = null
    private set
  private var adSizes = emptyList<AdSize>()

  fun setAdSizes(vararg sizes: AdSize) {
    adSizes = sizes.toList()
  }

  fun loadAd(request: AdManagerAdRequest) {
    val ad = MobileAds.inventory(adUnitId.orEmpty(), request)
    MobileAds.onMain {
      if (ad is AdSize && ad in adSizes) serve(ad, adListener).also { adListener?.onAdLoaded() }
      else adListener?.onAdFailedToLoad(LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill"))
    }
  }

  internal fun serve(size: AdSize, listener: AdListener?) {
    adSize = size
    adListener = listener
    responseInfo = ResponseInfo(javaClass.name)
    val density = resources.displayMetrics.density
    removeAllViews()
    addView(TextView(context).apply {
      text = "${size.width}x${size.height}"
      gravity = Gravity.CENTER
      setTextColor(Color.BLACK)
      setBackgroundColor(Color.rgb(255, 224, 130))
    }, LayoutParams((size.width * density).toInt(), (size.height * density).toInt()))
  }

  /** A tap on the banner: its landing page opens and the listener is told. */
  override fun performClick(): Boolean {
    adListener?.onAdClicked()
    adListener?.onAdOpened()
    return super.performClick()
  }
}
