package flipboard.gui

import android.content.Context
import android.net.Uri
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.annotation.LayoutRes
import flipboard.core.R
import flipboard.model.Ad
import flipboard.service.AdManager
import flipboard.service.FLAdManager
import flipboard.service.Section

/** A video ad in the feed: it plays the ad's video under its title; showing it counts its impression. */
class PersistentVideoAdView(context: Context, @LayoutRes layoutRes: Int) : FrameLayout(context) {
  init {
    inflate(context, layoutRes, this)
  }

  fun bind(adManager: AdManager, section: Section, ad: Ad) {
    findViewById<TextView>(R.id.persistent_video_ad_title).text = ad.item?.title
    ad.item?.videoUrl?.let { url -> findViewById<VideoView>(R.id.persistent_video_ad_video).apply { setVideoURI(Uri.parse(url)); start() } }
    adManager.trackImpression(ad, ad.impression_tracking_urls, FLAdManager.ImpressionType.IMPRESSION)
  }
}
