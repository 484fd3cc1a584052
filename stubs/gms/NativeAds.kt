// Stand-in for Google Mobile Ads' native ads (see MobileAds.kt): the ads a run or a test
// registers. Clicks and impressions that the app's views report reach the loader's AdListener, as
// the SDK's do.
package com.google.android.gms.ads.nativead

import android.graphics.drawable.Drawable
import android.net.Uri
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.VideoOptions

/** A native ad: its texts and images. */
class NativeAd(
  val headline: String?,
  val body: String?,
  val advertiser: String?,
  val callToAction: String?,
  val images: List<Image> = emptyList(),
  val mediaContent: MediaContent? = null,
  val responseInfo: ResponseInfo? = null,
) {
  internal var adListener: AdListener? = null

  fun recordImpression() = adListener?.onAdImpression()

  /** A tap on the ad: the SDK opens its landing page and tells the loader's listener. */
  fun performClick() {
    adListener?.onAdClicked()
    adListener?.onAdOpened()
  }

  open class Image(val uri: Uri?, val drawable: Drawable?)

  fun interface OnNativeAdLoadedListener {
    fun onNativeAdLoaded(ad: NativeAd)
  }
}

/** An ad of a custom native format of the ad server: its text and image assets by name. */
class NativeCustomFormatAd(
  val customFormatId: String,
  private val texts: Map<String, String> = emptyMap(),
  private val images: Map<String, NativeAd.Image> = emptyMap(),
) {
  private var adListener: AdListener? = null
  private var clickListener: OnCustomClickListener? = null

  internal fun bind(listener: AdListener?, onClick: OnCustomClickListener?) {
    adListener = listener
    clickListener = onClick
  }

  fun getText(assetName: String): CharSequence? = texts[assetName]

  fun getImage(assetName: String): NativeAd.Image? = images[assetName]

  fun recordImpression() = adListener?.onAdImpression()

  /** A tap on the asset [assetName]: handed to the format's click listener, else the ad opens. */
  fun performClick(assetName: String) {
    clickListener?.onCustomClick(this, assetName) ?: adListener?.let { it.onAdClicked(); it.onAdOpened() }
  }

  fun interface OnCustomFormatAdLoadedListener {
    fun onCustomFormatAdLoaded(ad: NativeCustomFormatAd)
  }

  fun interface OnCustomClickListener {
    fun onCustomClick(ad: NativeCustomFormatAd, assetName: String)
  }
}

class NativeAdOptions private constructor() {
  class Builder {
    fun setVideoOptions(options: VideoOptions) = this
    fun build() = NativeAdOptions()
  }
}
