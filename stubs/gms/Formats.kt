// Stand-in for Google Mobile Ads' banner options (see MobileAds.kt).
package com.google.android.gms.ads.formats

import com.google.android.gms.ads.admanager.AdManagerAdView

class AdManagerAdViewOptions private constructor() {
  class Builder {
    fun build() = AdManagerAdViewOptions()
  }
}

fun interface OnAdManagerAdViewLoadedListener {
  fun onAdManagerAdViewLoaded(view: AdManagerAdView)
}
