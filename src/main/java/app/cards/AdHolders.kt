package app.cards

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.section.item.MraidAdItemView
import flipboard.model.toValidImage
import flipboard.service.AdTracker
import flipboard.service.FLAdManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import theme.ThemeUtils
import units.dpToPx
import util.findActivity

/** The list entry of a loaded ad, by what it shows: a video, an ad script, a banner, a native ad or nothing. */
internal fun adItemOf(adHolder: FLAdManager.AdHolder): BaseAdItem<*> {
  val item = adHolder.ad.item
  return when {
    adHolder is AdTracker.AdHolder && adHolder.ad.isVast -> AdItem(adHolder)
    adHolder.ad.ad_type == "no-ad" || item == null -> BaseAdItem(ItemType.Registry.ViewType.AD_NONE, adHolder)
    item.isMraidAd -> BaseAdItem(ItemType.Registry.ViewType.AD_MRAID, adHolder)
    item.isMraidAdx -> BaseAdItem(ItemType.Registry.ViewType.AD_BANNER, adHolder)
    else -> BaseAdItem(ItemType.Registry.ViewType.AD_NATIVE, adHolder)
  }
}

/**
 * A native ad: the ad server's ad (or the item a server ad promotes) with its picture, advertiser
 * and call to action. Showing it counts its impression; a tap goes to the ad server's ad, or opens
 * the ad's page and reports the click.
 */
internal class NativeAdHolder(parent: ViewGroup) : BaseItemHolder(LinearLayout(parent.context).apply {
  orientation = LinearLayout.VERTICAL
  layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
  setPadding(48, 48, 48, 48)
}) {
  private val picture = FLMediaView(parent.context).also { (itemView as LinearLayout).addView(it, ViewGroup.LayoutParams.MATCH_PARENT, 200.dpToPx(parent.context)) }
  private val texts = List(4) { TextView(parent.context).also((itemView as LinearLayout)::addView) }

  override fun bind(packageItem: BaseListItem, section: Section) {
    val ad = (packageItem as BaseAdItem<*>).getAdHolder().ad
    val shown = ad.item.refersTo ?: ad.item
    texts[0].text = itemView.context.getString(R.string.ad_sponsored_by, shown.authorDisplayName ?: shown.advertiserName ?: "")
    texts[1].text = shown.title
    texts[2].text = shown.strippedExcerptText
    texts[3].text = shown.callToActionText
    // the picture the ad delivered, else the one its address names (a promoted collection: its header's)
    picture.clear()
    val image = shown.image ?: shown.groupRenderHints?.headerImage
    image?.drawable?.let(picture::setImageDrawable) ?: image?.toValidImage()?.let { ImageLoader.with(itemView.context).load(it).into(picture) }
    AdTracker.logImpression(ad.impressionValue, AdTracker.EventType.IMPRESSION, ad.impression_tracking_urls, ad, itemView)
    shown.dfpUnifiedNativeAd?.recordImpression() ?: shown.dfpNativeCustomTemplateAd?.recordImpression()
    itemView.setOnClickListener {
      val nativeAd = shown.dfpUnifiedNativeAd
      if (nativeAd != null) return@setOnClickListener nativeAd.performClick()
      AdTracker.trackClick(ad.click_tracking_urls, ad, shown.dfpNativeCustomTemplateAd, "Title")
      shown.sourceURL?.let { AdTracker.openAdUrl(findActivity(itemView), section, ad, it) }
    }
  }
}

/** An ad script, a page high, in an [MraidAdItemView]; shown, it counts as seen. */
internal class MraidAdHolder(parent: ViewGroup) : BaseItemHolder(MraidAdItemView(parent.context).apply {
  layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.height.takeIf { it > 0 } ?: ViewGroup.LayoutParams.WRAP_CONTENT)
  // its menu button shows dark on the day's light feed, light on the night's dark one
  lightBackground = !ThemeUtils.isNightMode(parent.context)
}) {
  override fun bind(packageItem: BaseListItem, section: Section) {
    val view = itemView as MraidAdItemView
    view.bindItem(section, section, (packageItem as BaseAdItem<*>).getAdHolder().ad.item)
    view.onActiveChanged(true)
  }

  // a view takes only its first ad, so each MRAID card keeps its own
  init { setIsRecyclable(false) }
}

/** A banner of the ad server, shown in the view the pipeline made for it; showing it counts its impression. */
internal class BannerAdHolder(parent: ViewGroup) : BaseItemHolder(FrameLayout(parent.context).apply {
  layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}) {
  override fun bind(packageItem: BaseListItem, section: Section) {
    val adHolder = (packageItem as BaseAdItem<*>).getAdHolder() as? AdTracker.AdHolder
    val banner = adHolder?.dfpView ?: return
    (banner.parent as? ViewGroup)?.removeView(banner)
    (itemView as FrameLayout).apply { removeAllViews(); addView(banner) }
    AdTracker.logImpression(adHolder.ad.impressionValue, AdTracker.EventType.IMPRESSION, adHolder.ad.impression_tracking_urls, adHolder.ad, itemView)
  }
}

/** A slot the ad server left empty: nothing shows. */
internal class NoAdHolder(parent: ViewGroup) : BaseItemHolder(View(parent.context).apply {
  layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
}) {
  override fun bind(packageItem: BaseListItem, section: Section) = Unit
}
