package adtargeting

import flipboard.model.Ad
import flipboard.service.Section

/** Builds the custom targeting of a feed ad slot's ad server request. */
object ComposeRuntimeHelper {
  /**
   * The slot's position and state, the section's ad unit, the URLs of the items around the slot (brand safety), the
   * header-bidding winner's price, the limit-ad-tracking flag ("1"/"0").
   */
  fun buildTargeting(
    isScrolling: Boolean,
    fromBriefing: Boolean,
    position: Int,
    canPlaceVideoAd: Boolean,
    adUnit: Section.GamAdUnit?,
    brandSafetyKeys: AdRequestParams?,
    flintAd: Ad?,
    limitAdTracking: String?,
  ): Map<String, Any> = buildMap {
    put("pos", position.toString())
    put("scrolling", isScrolling.toString())
    put("briefing", fromBriefing.toString())
    put("video", canPlaceVideoAd.toString())
    adUnit?.getUnit_id()?.let { put("unit", it) }
    brandSafetyKeys?.urls?.takeIf { it.isNotEmpty() }?.let { put("bs_urls", it) }
    flintAd?.flcpm?.let { put("flcpm", it.toString()) }
    limitAdTracking?.let { put("lat", it) }
  }
}
