package adtemplates

import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeCustomFormatAd

/** Reads the assets of a custom format ad; "_" and blank texts count as missing. */
open class AdFields(protected val ad: NativeCustomFormatAd) {
  protected fun text(asset: String): String? = ad.getText(asset)?.toString()?.takeUnless { it == "_" || it.isBlank() }

  protected fun flag(asset: String): Boolean = text(asset).toBoolean()

  /** The line item, or "" when the template names none. */
  fun lineItemId(): String = text("LineItemID") ?: ""

  fun brandSafety(): Boolean = flag("BrandSafety")

  fun isBrandSafetyAd(): Boolean = brandSafety()

  fun advertiserName(): String? = text("Advertiser")

  fun authorUsername(): String? = text("AuthorUsername")

  fun companionAdId(): String? = text("CompanionAdID")

  fun filter(): String? = text("Filter")

  fun lang(): String? = text("Lang")

  fun collectionId(): String? = text("CollectionID")
}

/** A promoted collection: the collection to show and how it is presented. */
class CollectionAdFields(ad: NativeCustomFormatAd) : AdFields(ad) {
  fun presentedBy(): String? = text("Presentedby")

  fun headerImage(): NativeAd.Image? = ad.getImage("HeaderImage")
}

/** Promoted content: one post of a collection. */
class PostAdFields(ad: NativeCustomFormatAd) : AdFields(ad) {
  fun remoteId(): String? = text("RemoteID")

  fun stationId(): String? = text("StationID")

  fun adIndex(): Int? = text("AdIndex")?.toIntOrNull()

  fun creativeId(): String? = text("CreativeID")
}

/** A promoted storyboard: a section and its sponsor. */
class SectionAdFields(ad: NativeCustomFormatAd) : AdFields(ad) {
  fun sponsoredBy(): String? = text("SponsoredBy")

  fun sponsorUrl(): String? = text("SponsorURL")

  fun darkModeLogo(): NativeAd.Image? = ad.getImage("DarkModeLogo")

  fun lightModeLogo(): NativeAd.Image? = ad.getImage("LightModeLogo")

  fun sponsoredByBrand(): String? = text("SponsoredByBrand")

  fun sponsoredUrlClickout(): String? = text("SponsoredURLClickout")
}

/** A native ad of the app's own format (also the legacy video format). */
open class DefaultAdFields(ad: NativeCustomFormatAd) : AdFields(ad) {
  fun title(): String? = text("Title")

  fun excerpt(): String? = text("Excerpt")

  fun advertiser(): String? = text("Advertiser")

  fun callToAction(): String? = text("CallToAction")

  fun clickUrl(): String? = text("ClickURL")

  fun authorImage(): NativeAd.Image? = ad.getImage("AuthorImage")
}

/** A native ad of the format that header-bidding winners use. */
class FlintAdFields(ad: NativeCustomFormatAd) : DefaultAdFields(ad) {
  fun image(): NativeAd.Image? = ad.getImage("Image")
}

/** A full-screen (MRAID) ad: its script. */
class FsaAdFields(ad: NativeCustomFormatAd) : AdFields(ad) {
  fun script(): String? = text("Script")
}

/** Whether the ad asks to be hidden. */
class ImageLoader(private val ad: NativeCustomFormatAd) {
  fun shouldHide(): Boolean = ad.getText("Hide")?.toString().toBoolean()
}
