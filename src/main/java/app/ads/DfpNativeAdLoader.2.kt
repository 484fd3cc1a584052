package app.ads

import Ib.l_2
import Ib.m_2
import Ib.o_2
import Lb.f_2
import adconfig.AdSizeConfig
import adtargeting.AdRequestParams
import adtargeting.ComposeRuntimeHelper
import android.util.Log
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import flipboard.model.Ad
import flipboard.service.AdManager
import flipboard.service.AdTracker
import flipboard.service.Section
import flipboard.util.Log2
import rx.RxUtils
import util.OptionalValue

object DfpNativeAdLoader {
	/**
	 * Per-slot load step: takes the limit-ad-tracking value and picks a load path from the ad's
	 * type and item. VAST ads are accepted only in the first slot.
	 */
	private class AdPositionLoader(private val ad: Ad, private val position: Int, private val extraAd: Ad?, private val section: Section?, private val width: Int, private val height: Int, private val config: AdSizeConfig, private val isPrimary: Boolean, private val allowBids: Boolean, private val isFirstSlot: Boolean, private val requestParams: AdRequestParams, private val targetingKeys: List<String>, private val useGamUnit: Boolean, private val prefer300x250: Boolean) : f_2<OptionalValue<String>, o_2<out AdTracker.AdHolder>> {
		override fun apply(isLimitAdTrackingEnabled: OptionalValue<String>): o_2<out AdTracker.AdHolder> {
			val name = AdTracker.log
			if (name.isEnabled()) {
				val key = if (name == Log2.main) Log2.defaultTag() else (Log2.defaultTag() + ": " + name.name())
				Log.d(key, "Ad position: $position, ad type: ${ad.ad_type}, ad item type: ${ad.item?.getType()} ")
			}

			// Both ads get the position before targeting is built, because targeting also receives
			// extraAd.
			ad.setPosition(position)
			extraAd?.setPosition(position)
			val adHolder = AdTracker.AdHolder(ad)
			val appAdMetadata = section?.getMeta()
			val adHints = appAdMetadata?.getAdHints()
			val adUnit = adHints?.getGamAdUnit()
			val dfpAdSizes = DfpNativeAdLoader.getDfpBannerSizes(width, height, config, isPrimary)
			val targeting = ComposeRuntimeHelper.buildTargeting(allowBids, isPrimary, position, isFirstSlot, adUnit, requestParams, extraAd, isLimitAdTrackingEnabled.get())
			val shouldIncludeVastPrebid = (AdManager.isVastPrebidEnabled() && VideoAdSupport.canPlayVideo()) && isFirstSlot
			// The extra ad's floor price counts only if it is not VAST, or if VAST prebid applies
			// (enabled, video playable, first slot).
			val hasFixedPrice = extraAd?.flcpm != null && (!extraAd.isVast() || shouldIncludeVastPrebid)

			val result: l_2<out AdTracker.AdHolder>
			// Order matters: ADX and redirect types are matched before invalid or third-party ads
			// are rejected.
			if (ad.ad_type == "standard" && ad.item.isMraidAdx()) {
				result = loadDfpBannerAd(adHolder, section, isPrimary, targetingKeys, dfpAdSizes, targeting)
			} else if (ad.ad_type == "native" && ad.item.isNativeAdx()) {
				result = loadNativeAdWithDefaults(adHolder, section, isPrimary, width, height, targetingKeys, null, targeting, false, null)
			} else if (ad.ad_type == "native" && ad.item?.isDfpRedirect() ?: false && (adUnit != null || ad.item.getDfp_unit_id() != null)) {
				// The section's GAM unit replaces the item's unit only when useGamUnit is set.
				if (useGamUnit && adUnit != null) {
					adHolder.ad.item.setDfp_unit_id(adUnit.getUnit_id())
				}
				// prefer300x250 has an effect only if the banner sizes include 300x250.
				val isPortraitAd = prefer300x250 && dfpAdSizes.firstOrNull {
					it.getWidth() == 300 && it.getHeight() == 250
				} != null
				if (isPortraitAd) {
					// 300x250 slots wait for the Amazon bids before requesting the ad
					val nowTimestamp = System.currentTimeMillis()
					result = RxUtils.toObservable(DfpNativeAdLoader.fetchAmazonBids()).O(
						TargetingLoadStep(ad, nowTimestamp, adHolder ,section, isPrimary, width, height,
							targetingKeys, dfpAdSizes, targeting, config, hasFixedPrice, extraAd, useGamUnit)
					)
				} else {
					// extraAd is passed only when it carries a usable fixed price, otherwise null.
					result = DfpNativeAdLoader.loadNativeAdWithUnifiedRequest(adHolder, section, isPrimary, width, height, targetingKeys, dfpAdSizes, targeting, config.requestOptions(), extraAd.takeIf { hasFixedPrice }, useGamUnit)
				}
			} else if (!ad.isValid() || ad.isThirdPartyNetworkAd()) {
				result = l_2.K(IllegalArgumentException("Unknown ad type: ${ad.ad_type}"))
			} else if (ad.isVast() && !isFirstSlot) {
				result = l_2.K(IllegalArgumentException("Can't place a vast video ad because not enough time has past since last video ad watched time or not in first ad slot"))
			} else {
				// Any other valid ad needs no network request and is attached and emitted
				// directly.
				attachAdHolder(adHolder)
				result = l_2.d0(adHolder)
			}
			// Every branch, including the error ones, is chained into BrandSafetyFetchStep.
			return result.O(BrandSafetyFetchStep(ad, adHolder))
		}
	}

	/**
	 * Emits exactly one map, then completes. On failure it emits an empty map instead of an error,
	 * so callers waiting on bids go on without them.
	 */
	class AmazonTamCallback(val emitter: m_2<Map<String, Any?>>) : DTBAdCallback {
		override fun onFailure(adError: AdError) {
			with (AdTracker.log) {
				if (isEnabled()) {
					Log.d(if (this == Log2.main) Log2.defaultTag() else (Log2.defaultTag() + ": " + name()), "Amazon TAM request failed, error: ${adError.getMessage()}")
				}
			}
			emitter.e(emptyMap())
			emitter.onComplete()
		}

		override fun onSuccess(adResponse: DTBAdResponse) {
			val customParameters = adResponse.getDefaultDisplayAdsRequestCustomParams()
			with (AdTracker.log) {
				if (isEnabled()) {
					Log.d(if (this == Log2.main) Log2.defaultTag() else (Log2.defaultTag() + ": " + name()), "Amazon TAM request loaded, custom parameters: ${customParameters.entries.joinToString {
						(key, value) -> "$key=$value"
					}}")
				}
			}
			emitter.e(customParameters)
			emitter.onComplete()
		}
	}
}
