/*
 * Builds and fills ad slots as reactive streams. A slot loader takes the limit-ad-tracking value,
 * builds sizes and targeting, and picks one load path from the ad's type and item. It may first
 * wait for Amazon TAM parameters, which a callback always turns into a single map that is merged
 * into the targeting. Every path then runs the brand safety step. Separate binders copy native
 * custom-format fields onto the first matching item of a fetched stream, optionally load a
 * companion ad, and then signal the observer. The AdHolder and its Ad are changed in place at each
 * step, so later steps see what earlier ones wrote.
 */
package app.ads

import adconfig.AdSizeConfig
import adtargeting.AdRequestParams
import adtargeting.ComposeRuntimeHelper
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import flipboard.service.AdManager
import io.reactivex.rxjava3.core.ObservableEmitter
import util.OptionalValue
import android.util.Log

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeCustomFormatAd

import adfields.CollectionAdFields
import adfields.PostAdFields
import adfields.SectionAdFields

import io.reactivex.rxjava3.core.Observer

import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.DfpAdSize
import flipboard.model.FeedItem
import flipboard.model.FeedItemRenderHints
import flipboard.model.FeedItemStream
import flipboard.model.Image

import flipboard.service.AdTracker
import flipboard.service.AdTracker.AdHolder
import flipboard.service.BrandSafetyService
import flipboard.service.FlipboardApp
import flipboard.service.Section

import flipboard.util.Log2

import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource

import rx.ObserverAdapter
import rx.ValueHolder

import targeting.AdRequestOptions

import utils.RxUtils

/**
 * Fills the first non-empty group of the returned stream as a promoted collection,
 * then loads its companion ad when one is configured.
 */
class CollectionAdBinder : Consumer<FeedItemStream> {
    /**
     * Holder whose ad is filled in place. The same instance is handed to the companion applier, so
     * the companion is stored on it and it is what gets emitted.
     */
    private val adHolder: AdHolder
    private val lineItemId: String
    private val collectionFields: CollectionAdFields
    /**
     * Downstream observer. Each branch of accept signals it, either directly or through the
     * companion step's callbacks.
     */
    private val emitter: Observer<AdHolder>
    /**
     * Page size, used only as the size of the companion ad request.
     */
    private val pageWidthDp: Int
    private val pageHeightDp: Int
    /**
     * Custom-format ad whose reference is stored on the chosen group item.
     */
    private val nativeAd: NativeCustomFormatAd

    constructor(adHolder: AdHolder,
                lineItemId: String,
                collectionFields: CollectionAdFields,
                emitter: Observer<AdHolder>,
                pageWidthDp: Int,
                pageHeightDp: Int,
                nativeAd: NativeCustomFormatAd) {
        this.adHolder = adHolder
        this.lineItemId = lineItemId
        this.collectionFields = collectionFields
        this.emitter = emitter
        this.pageWidthDp = pageWidthDp
        this.pageHeightDp = pageHeightDp
        this.nativeAd = nativeAd
    }

    /**
     * Picks the first group that has items. A null stream, or one with no such group, ends in an
     * error rather than an empty completion.
     */
    @Throws(Exception::class)
    override fun accept(feedItemStream: FeedItemStream) {
        val feedItem: FeedItem? = feedItemStream.getStream()
                ?.firstOrNull { it.isGroup && RxUtils.hasItems(it.getItems()) }
        if (feedItem != null) {
            val ad: Ad = adHolder.ad
            feedItem.setDfpNativeCustomTemplateAd(nativeAd)
            feedItem.setAdvertiserName(collectionFields.advertiserName())
            feedItem.setPresentedBy(collectionFields.presentedBy())
            feedItem.setAuthorUsername(collectionFields.authorUsername())
            feedItem.setBrandSafetyAd(collectionFields.isBrandSafetyAd())

            val image: NativeAd.Image? = collectionFields.headerImage()
            val headerImageUrl: String? = image?.uri?.toString()
            if (headerImageUrl != null) {
                // Existing group render hints are reused so only their header image changes. New
                // hints are created only when the group has none.
                var hints: FeedItemRenderHints? = feedItem.getGroupRenderHints()
                if (hints == null) {
                    hints = FeedItemRenderHints()
                }
                // Only the third argument, the header image URL, is given a value.
                val headerImage: Image = Image(null, null, headerImageUrl)
                hints.headerImage = headerImage
                feedItem.setGroupRenderHints(hints)
            }
            // From here the ad points at the filled group, so later steps and the emitted holder
            // carry it.
            ad.item = feedItem

            adHolder.ad.lineItemId = lineItemId
            // Franchise id and type are taken from the chosen group, so they must be set after the
            // group is picked.
            adHolder.ad.franchiseId = feedItem.getRemoteid()
            adHolder.ad.franchiseType = feedItem.getType()

            // The holder is attached before anything is emitted, on both the companion and the
            // no-companion path.
            PackageViewHolder.attachAdHolder(adHolder)

            val companionId: String? = collectionFields.companionAdId()
            if (companionId != null) {
                // The companion request has no section and uses the page size. Its outcome reaches
                // the emitter only through the doOnNext and doOnError steps chained below.
                RxUtils.applySchedulers(PackageViewHolder.requestDfpAd(null, companionId, pageWidthDp, pageHeightDp))
                        .doOnNext(CollectionCompanionAdApplier(adHolder, emitter))
                        .doOnError(CollectionLoadFailureLogger(emitter))
                        .subscribe(ObserverAdapter())
            } else {
                // With no companion id configured, the holder is emitted and completed at once.
                emitter.onNext(adHolder)
                emitter.onComplete()
            }
        } else {
            emitter.onError(IllegalStateException("no collection is returned"))
        }
    }

    /**
     * Stores the loaded companion on the outer ad, then emits the outer holder, not the companion
     * holder, and completes.
     */
    class CollectionCompanionAdApplier(private val adHolder: AdHolder, private val emitter: Observer<AdHolder>) : Consumer<AdHolder> {
        @Throws(Exception::class)
        override fun accept(holder: AdHolder) {
            adHolder.ad.dfp_companion_ad = holder
            emitter.onNext(adHolder)
            emitter.onComplete()
        }
    }

    /**
     * Logs the companion failure and fails the whole collection, so the collection is dropped
     * rather than shown without its companion.
     */
    class CollectionLoadFailureLogger(private val emitter: Observer<AdHolder>) : Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(e: Throwable) {
            val log: Log2 = AdTracker.log
            if (log.isEnabled()) {
                // The tag is the default tag for the main log; for any other log it is the default
                // tag, then ": ", then the log name.
                Log.d(if (log === Log2.main) Log2.defaultTag() else Log2.defaultTag() + ": " + log.name(),
                        "promoted collection FSA failed to load, dropping promoted collection")
            }
            emitter.onError(e)
        }
    }
}

/**
 * Passes any upstream error unchanged to the ad observer; nothing is logged.
 */
class AdErrorForwarder(private val emitter: Observer<AdHolder>) : Consumer<Throwable> {
    @Throws(Exception::class)
    override fun accept(e: Throwable) {
        emitter.onError(e)
    }
}

/**
 * Fills the first post of the returned stream as promoted content,
 * then loads its companion ad when one is configured.
 */
class PostAdBinder : Consumer<FeedItemStream> {
    private val adHolder: AdHolder
    private val emitter: Observer<AdHolder>
    private val lineItemId: String
    /**
     * Source of advertiser, author, brand-safety flag, creative id and companion id for the post.
     */
    private val postFields: PostAdFields
    private val pageWidthDp: Int
    private val pageHeightDp: Int
    private val nativeAd: NativeCustomFormatAd

    constructor(adHolder: AdHolder,
                lineItemId: String,
                postFields: PostAdFields,
                emitter: Observer<AdHolder>,
                pageWidthDp: Int,
                pageHeightDp: Int,
                nativeAd: NativeCustomFormatAd) {
        this.adHolder = adHolder
        this.lineItemId = lineItemId
        this.postFields = postFields
        this.emitter = emitter
        this.pageWidthDp = pageWidthDp
        this.pageHeightDp = pageHeightDp
        this.nativeAd = nativeAd
    }

    /**
     * Takes the first post in the stream. Unlike the group case, the post's contents are not
     * checked.
     */
    @Throws(Exception::class)
    override fun accept(feedItemStream: FeedItemStream) {
        val feedItem = feedItemStream.getStream()
                ?.firstOrNull { it.isPost }
        if (feedItem != null) {
            val ad: Ad = adHolder.ad

            feedItem.setDfpNativeCustomTemplateAd(nativeAd)
            feedItem.setAdvertiserName(postFields.advertiserName())
            feedItem.setAuthorUsername(postFields.authorUsername())
            feedItem.setBrandSafetyAd(postFields.isBrandSafetyAd())
            ad.item = feedItem

            adHolder.ad.lineItemId = lineItemId
            // Only the post path copies a creative id onto the ad.
            adHolder.ad.creativeId = postFields.creativeId()
            // Links the item back to its holder directly through the item. The other two binders
            // call attachAdHolder here instead.
            adHolder.ad.item.setAdHolder(adHolder)

            val companionId: String? = postFields.companionAdId()
            if (companionId != null) {
                RxUtils.applySchedulers(PackageViewHolder.requestDfpAd(null, companionId, pageWidthDp, pageHeightDp))
                        .doOnNext(PostCompanionAdApplier(adHolder, emitter))
                        .doOnError(PostLoadFailureLogger(emitter))
                        .subscribe(ObserverAdapter())
            } else {
                // No companion is configured, so the filled holder is the result.
                emitter.onNext(adHolder)
                emitter.onComplete()
            }
        } else {
            // A null stream or one with no post fails the request.
            emitter.onError(IllegalStateException("no content is returned"))
        }
    }

    /**
     * Same contract as the collection applier: the companion is stored and the outer holder is
     * emitted.
     */
    class PostCompanionAdApplier(private val adHolder: AdHolder, private val emitter: Observer<AdHolder>) : Consumer<AdHolder> {
        @Throws(Exception::class)
        override fun accept(holder: AdHolder) {
            adHolder.ad.dfp_companion_ad = holder
            emitter.onNext(adHolder)
            emitter.onComplete()
        }
    }

    /**
     * A companion failure drops the promoted post by passing the error on to the emitter after
     * logging.
     */
    class PostLoadFailureLogger(private val emitter: Observer<AdHolder>) : Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(e: Throwable) {
            val log: Log2 = AdTracker.log
            if (log.isEnabled()) {
                Log.d(if (log === Log2.main) Log2.defaultTag() else Log2.defaultTag() + ": " + log.name(),
                        "promoted content FSA failed to load, dropping promoted content")
            }
            emitter.onError(e)
        }
    }
}

/**
 * Relays a stream error to the observer as is.
 */
class ErrorForwarder(private val emitter: Observer<AdHolder>) : Consumer<Throwable> {
    @Throws(Exception::class)
    override fun accept(e: Throwable) {
        emitter.onError(e)
    }
}

/**
 * Fills the first section of the returned stream as a promoted storyboard,
 * then loads its companion ad when one is configured.
 */
class SectionAdBinder : Consumer<FeedItemStream> {
    private val adHolder: AdHolder
    private val lineItemId: String
    private val sectionFields: SectionAdFields
    private val emitter: Observer<AdHolder>
    private val pageWidthDp: Int
    private val pageHeightDp: Int
    private val nativeAd: NativeCustomFormatAd

    constructor(adHolder: AdHolder,
                lineItemId: String,
                sectionFields: SectionAdFields,
                emitter: Observer<AdHolder>,
                pageWidthDp: Int,
                pageHeightDp: Int,
                nativeAd: NativeCustomFormatAd) {
        this.adHolder = adHolder
        this.lineItemId = lineItemId
        this.sectionFields = sectionFields
        this.emitter = emitter
        this.pageWidthDp = pageWidthDp
        this.pageHeightDp = pageHeightDp
        this.nativeAd = nativeAd
    }

    /**
     * Takes the first section item. Sponsor text, URLs, logos and brand come from the section
     * fields.
     */
    @Throws(Exception::class)
    override fun accept(feedItemStream: FeedItemStream) {
        val feedItem: FeedItem? = feedItemStream.getStream()
                ?.firstOrNull({ it.isSection })
        if (feedItem != null) {
            val ad: Ad = adHolder.ad
            feedItem.setDfpNativeCustomTemplateAd(nativeAd)
            feedItem.setSponsoredBy(sectionFields.sponsoredBy())

            // The presented-by text is read straight from the native ad's "Presentedby" asset and
            // sanitized. It stays null when the asset is absent.
            val presentedBy: String? =
                    nativeAd.getText("Presentedby")?.let { PackageViewHolder.sanitizeLineItemValue(it.toString()) }
            feedItem.setPresentedBy(presentedBy)
            feedItem.setSponsorUrl(sectionFields.sponsorUrl())

            val darkLogo: NativeAd.Image? = sectionFields.darkModeLogo()
            // Each logo's URI is passed on as null when that logo asset is missing, so one mode
            // can have a logo while the other has none.
            feedItem.setSponsoredItemLogoImageUrlDarkMode(darkLogo?.uri)

            val lightLogo: NativeAd.Image? = sectionFields.lightModeLogo()
            feedItem.setSponsoredItemLogoImageUrlLightMode(lightLogo?.uri)

            feedItem.setSponsoredByBrand(sectionFields.sponsoredByBrand())
            feedItem.setSponsoredUrlClickout(sectionFields.sponsoredUrlClickout())

            ad.item = feedItem
            adHolder.ad.lineItemId = lineItemId

            // As with collections, the holder is attached before the companion request or the
            // emission.
            PackageViewHolder.attachAdHolder(adHolder)

            val companionId: String? = sectionFields.companionAdId()
            if (companionId != null) {
                RxUtils.applySchedulers(PackageViewHolder.requestDfpAd(null, companionId, pageWidthDp, pageHeightDp))
                        .doOnNext(SectionCompanionAdApplier(adHolder, emitter))
                        .doOnError(SectionLoadFailureLogger(emitter))
                        .subscribe(ObserverAdapter())
            } else {
                emitter.onNext(adHolder)
                emitter.onComplete()
            }
        } else {
            // A null stream or one with no section fails the request with this message.
            emitter.onError(IllegalStateException("no storyboard is returned"))
        }
    }

    /**
     * Stores the companion on the section's ad and emits the section holder.
     */
    class SectionCompanionAdApplier(private val adHolder: AdHolder, private val emitter: Observer<AdHolder>) : Consumer<AdHolder> {
        @Throws(Exception::class)
        override fun accept(holder: AdHolder) {
            adHolder.ad.dfp_companion_ad = holder
            emitter.onNext(adHolder)
            emitter.onComplete()
        }
    }

    /**
     * Any companion failure removes the promoted storyboard by failing the emitter after logging.
     */
    class SectionLoadFailureLogger(private val emitter: Observer<AdHolder>) : Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(e: Throwable) {
            val log: Log2 = AdTracker.log
            if (log.isEnabled()) {
                Log.d(if (log === Log2.main) Log2.defaultTag() else Log2.defaultTag() + ": " + log.name(),
                        "promoted storyboard FSA failed to load, dropping promoted storyboard")
            }
            emitter.onError(e)
        }
    }
}

/**
 * Forwards the error to the observer unchanged.
 */
class StreamErrorForwarder(private val emitter: Observer<AdHolder>) : Consumer<Throwable> {
    @Throws(Exception::class)
    override fun accept(e: Throwable) {
        emitter.onError(e)
    }
}

/** Reports "1" when limited ad tracking is on, "0" when off, and an empty holder when no advertising id is available. */
class AdvertisingIdFetcher : Function<Int, ValueHolder<String?>> {
    /**
     * The Int argument is not used; the result depends only on the device's advertising id info.
     */
    @Throws(Exception::class)
    override fun apply(i: Int): ValueHolder<String?> {
        try {
            val ai: AdvertisingIdClient.Info = AdvertisingIdClient.getAdvertisingIdInfo(
                    FlipboardApp.instance().appContext()
            )
            // A device with no advertising id gives an empty holder even if a tracking flag is
            // reported.
            if (ai.id != null) {
                return ValueHolder<String?>(if (ai.isLimitAdTrackingEnabled()) "1" else "0")
            } else {
                return ValueHolder(null)
            }
        } catch (e: Exception) {
        }
        return ValueHolder(null)
    }

    companion object {
        /**
         * Shared instance; apply keeps no state between calls.
         */
        val instance: AdvertisingIdFetcher = AdvertisingIdFetcher()
    }
}

/** Loads the brand safety keys of the ad into the holder when the ad names a brand safety id. */
class BrandSafetyFetchStep : Function<AdHolder, ObservableSource<out AdHolder>> {
    /**
     * Ad whose brandsafety id decides whether keys are fetched.
     */
    private val ad: Ad
    /**
     * Holder that receives the keys and is emitted after a fetch.
     */
    private val holder: AdHolder

    constructor(ad: Ad, holder: AdHolder) {
        this.ad = ad
        this.holder = holder
    }

    @Throws(Exception::class)
    open fun fetchBrandSafety(upstream: AdHolder): ObservableSource<out AdHolder> {
        val brandSafetyId: String? = ad.brandsafety
        // A null or blank id skips the fetch, and the upstream holder passes through unchanged.
        if (brandSafetyId != null && !brandSafetyId.isBlank()) {
            // Each emitted key set is first stored on the constructor's holder and then mapped to
            // that holder. Downstream therefore sees the constructor holder, not the upstream one.
            return BrandSafetyService.fetchKeys(brandSafetyId)
                    .doOnNext(BrandSafetyKeysStorer(holder))
                    .map(BrandSafetyResultMapper(holder))
        } else {
            return Observable.just<AdHolder>(upstream)
        }
    }

    @Throws(Exception::class)
    override fun apply(adHolder: AdHolder): ObservableSource<out AdHolder> {
        return fetchBrandSafety(adHolder)
    }

    class BrandSafetyKeysStorer(private val holder: AdHolder) : Consumer<BrandSafetyKeys> {
        @Throws(Exception::class)
        override fun accept(keys: BrandSafetyKeys) {
            // Overwrites any keys the holder already has.
            holder.brandSafetyKeys = keys
        }
    }

    class BrandSafetyResultMapper(private val holder: AdHolder) : Function<BrandSafetyKeys, AdHolder> {
        @Throws(Exception::class)
        override fun apply(keys: BrandSafetyKeys): AdHolder {
            // The keys are ignored here because they were already stored by the previous step.
            return holder
        }
    }
}

/** Adds the time spent so far to the ad's loading time, then loads the ad with the merged targeting. */
class TargetingLoadStep : Function<Map<String, Any>, ObservableSource<out AdHolder>> {
    private val ad: Ad
    /**
     * Time taken just before the TAM request. The time since then is added to the ad's loading
     * time when the parameters arrive.
     */
    private val startTime: Long
    private val holder: AdHolder
    private val section: Section?
    private val fromBriefing: Boolean
    private val pageWidthDp: Int
    private val pageHeightDp: Int
    private val neighboringUrls: List<String>
    private val supportedAdSizes: List<DfpAdSize>
    private val targetingKeyValues: Map<String, Any>
    private val requestOptions: AdRequestOptions
    /**
     * The fallback ad is passed to loading only when this is true; otherwise null is passed.
     */
    private val useFallbackAd: Boolean
    private val fallbackAd: Ad?
    private val canOverrideDfpUnitId: Boolean

    constructor(ad: Ad,
                startTime: Long,
                holder: AdHolder,
                section: Section?,
                fromBriefing: Boolean,
                pageWidthDp: Int,
                pageHeightDp: Int,
                neighboringUrls: List<String>,
                supportedAdSizes: List<DfpAdSize>,
                targetingKeyValues: Map<String, Any>,
                requestOptions: AdRequestOptions,
                useFallbackAd: Boolean,
                fallbackAd: Ad?,
                canOverrideDfpUnitId: Boolean) {
        this.ad = ad
        this.startTime = startTime
        this.holder = holder
        this.section = section
        this.fromBriefing = fromBriefing
        this.pageWidthDp = pageWidthDp
        this.pageHeightDp = pageHeightDp
        this.neighboringUrls = neighboringUrls
        this.supportedAdSizes = supportedAdSizes
        this.targetingKeyValues = targetingKeyValues
        this.requestOptions = requestOptions
        this.useFallbackAd = useFallbackAd
        this.fallbackAd = fallbackAd
        this.canOverrideDfpUnitId = canOverrideDfpUnitId
    }

    @Throws(Exception::class)
    open fun loadWithTargeting(tamCustomTargetingKeyValues: Map<String, Any>): ObservableSource<out AdHolder> {
        // Example: with loadingTime 120, startTime 1000 and now 1350, loadingTime becomes 470.
        ad.loadingTime = ad.loadingTime + (System.currentTimeMillis() - startTime)
        // On a shared key the value from targetingKeyValues wins over the TAM value, because Kotlin's
        // map plus keeps the right-hand entry.
        return PackageViewHolder.loadUnifiedDfpAd(holder, section, fromBriefing,
                pageWidthDp, pageHeightDp, neighboringUrls, supportedAdSizes,
                tamCustomTargetingKeyValues + targetingKeyValues,
                requestOptions.current(),
                if (useFallbackAd) fallbackAd else null,
                canOverrideDfpUnitId)
    }

    @Throws(Exception::class)
    override fun apply(tamCustomTargetingKeyValues: Map<String, Any>): ObservableSource<out AdHolder> {
        // Delegates to loadWithTargeting, which flatMap calls once for each TAM map received.
        return loadWithTargeting(tamCustomTargetingKeyValues)
    }
}

/**
 * Namespace for the slot loader and the TAM callback; the object holds no state of its own.
 */
object DfpNativeAdLoader {
	/**
	 * Per-slot load step: takes the limit-ad-tracking value and picks a load path from the ad's
	 * type and item. VAST ads are accepted only where a video ad may be placed.
	 */
	class AdPositionLoader(private val ad: Ad, private val position: Int, private val extraAd: Ad?, private val section: Section?, private val width: Int, private val height: Int, private val config: AdSizeConfig, private val fromBriefing: Boolean, private val isScrolling: Boolean, private val canPlaceVideoAd: Boolean, private val brandSafetyKeys: AdRequestParams?, private val neighboringUrls: List<String>, private val useGamUnit: Boolean, private val enableAmazonTam: Boolean) : Function<OptionalValue<String>, ObservableSource<out AdTracker.AdHolder>> {
		override fun apply(isLimitAdTrackingEnabled: OptionalValue<String>): ObservableSource<out AdTracker.AdHolder> {
			val log = AdTracker.log
			if (log.isEnabled()) {
				val tag = if (log == Log2.main) Log2.defaultTag() else (Log2.defaultTag() + ": " + log.name())
				Log.d(tag, "Ad position: $position, ad type: ${ad.ad_type}, ad item type: ${ad.item?.getType()} ")
			}

			// The ad and any extra ad take the slot position before the holder is built around the
			// ad.
			ad.setPosition(position)
			extraAd?.setPosition(position)
			val adHolder = AdTracker.AdHolder(ad)
			// adUnit is null when there is no section, no meta, no ad hints, or no GAM unit.
			val appAdMetadata = section?.getMeta()
			val adHints = appAdMetadata?.getAdHints()
			val adUnit = adHints?.getGamAdUnit()
			// Banner sizes depend on the slot size, the size config and whether the request comes
			// from a briefing.
			val dfpAdSizes = PackageViewHolder.getDfpBannerSizes(width, height, config, fromBriefing)
			// The tracking value is read from the optional and passed into the targeting together
			// with the slot and video placement state.
			val targeting = ComposeRuntimeHelper.buildTargeting(isScrolling, fromBriefing, position, canPlaceVideoAd, adUnit, brandSafetyKeys, extraAd, isLimitAdTrackingEnabled.get())
			val shouldIncludeVastPrebid = (AdManager.isVastPrebidEnabled() && VideoAdSupport.canPlayVideo()) && canPlaceVideoAd
			// The extra ad's floor price counts only if it is not VAST, or if VAST prebid applies
			// (enabled, video playable, a video ad placeable here).
			val hasFixedPrice = extraAd?.flcpm != null && (!extraAd.isVast() || shouldIncludeVastPrebid)

			val result: Observable<out AdTracker.AdHolder>
			// Branches are tried in order and the first match wins. The validity and third-party
			// checks below therefore apply only to ads that match none of the AdX or redirect
			// cases.
			if (ad.ad_type == "standard" && ad.item.isMraidAdx()) {
				result = PackageViewHolder.loadDfpBannerAd(adHolder, section, fromBriefing, neighboringUrls, dfpAdSizes, targeting)
			} else if (ad.ad_type == "native" && ad.item.isNativeAdx()) {
				// The native AdX path passes no size list, false for request options and no
				// fallback ad.
				result = PackageViewHolder.loadUnifiedDfpAd(adHolder, section, fromBriefing, width, height, neighboringUrls, null, targeting, false, null)
			} else if (ad.ad_type == "native" && ad.item?.isDfpRedirect() ?: false && (adUnit != null || ad.item.getDfp_unit_id() != null)) {
				if (useGamUnit && adUnit != null) {
					// When GAM units are allowed, the section's unit overrides the item's unit id
					// before loading.
					adHolder.ad.item.setDfp_unit_id(adUnit.getUnit_id())
				}
				// enableAmazonTam has an effect only if the banner sizes include 300x250.
				val withAmazonBids = enableAmazonTam && dfpAdSizes.firstOrNull {
					// Example: sizes 320x50 and 300x250 match, so the Amazon path is used; 320x50
					// alone does not, so the ad loads directly.
					it.getWidth() == 300 && it.getHeight() == 250
				} != null
				if (withAmazonBids) {
					// 300x250 slots wait for the Amazon bids before requesting the ad
					val nowTimestamp = System.currentTimeMillis()
					// The TAM fetch becomes an observable, and each map it emits flows into
					// TargetingLoadStep. That step adds the time spent waiting to the ad's loading
					// time and then loads.
					result = RxUtils.toObservable(PackageViewHolder.fetchAmazonTargeting()).flatMap(
						TargetingLoadStep(ad, nowTimestamp, adHolder ,section, fromBriefing, width, height,
							neighboringUrls, dfpAdSizes, targeting, config, hasFixedPrice, extraAd, useGamUnit)
					)
				} else {
					// Without Amazon bids, the extra ad is used as the fallback only when
					// hasFixedPrice holds; otherwise null is passed.
					result = PackageViewHolder.loadUnifiedDfpAd(adHolder, section, fromBriefing, width, height, neighboringUrls, dfpAdSizes, targeting, config.requestOptions(), extraAd.takeIf { hasFixedPrice }, useGamUnit)
				}
			} else if (!ad.isValid() || ad.isThirdPartyNetworkAd()) {
				// Invalid ads and third-party network ads fail the slot with an error that names
				// the ad type.
				result = Observable.error(IllegalArgumentException("Unknown ad type: ${ad.ad_type}"))
			} else if (ad.isVast() && !canPlaceVideoAd) {
				result = Observable.error(IllegalArgumentException("Can't place a vast video ad because not enough time has past since last video ad watched time or not in first ad slot"))
			} else {
				// Any other ad needs no request. Its holder is attached and emitted as is.
				PackageViewHolder.attachAdHolder(adHolder)
				result = Observable.just(adHolder)
			}
			// The result of every branch goes through the brand safety step. Error results skip
			// it, since flatMap maps only emitted values.
			return result.flatMap(BrandSafetyFetchStep(ad, adHolder))
		}
	}

	/**
	 * Turns the TAM callback into a single emission: the emitter receives exactly one map followed
	 * by completion, on success or failure.
	 */
	class AmazonTamCallback(val emitter: ObservableEmitter<Map<String, Any>>) : DTBAdCallback {
		/**
		 * A failure emits an empty map rather than an error, so the ad still loads, only without
		 * TAM targeting.
		 */
		override fun onFailure(adError: AdError) {
			with (AdTracker.log) {
				if (isEnabled()) {
					Log.d(if (this == Log2.main) Log2.defaultTag() else (Log2.defaultTag() + ": " + name()), "Amazon TAM request failed, error: ${adError.getMessage()}")
				}
			}
			emitter.onNext(emptyMap())
			emitter.onComplete()
		}

		override fun onSuccess(adResponse: DTBAdResponse) {
			// On success, the default display custom parameters become the map that is merged into
			// the targeting.
			val customParameters = adResponse.getDefaultDisplayAdsRequestCustomParams()
			with (AdTracker.log) {
				if (isEnabled()) {
					// Parameters are logged as key=value pairs joined with the default ", "
					// separator, for example "a=1, b=2".
					Log.d(if (this == Log2.main) Log2.defaultTag() else (Log2.defaultTag() + ": " + name()), "Amazon TAM request loaded, custom parameters: ${customParameters.entries.joinToString {
						(key, value) -> "$key=$value"
					}}")
				}
			}
			emitter.onNext(customParameters)
			emitter.onComplete()
		}
	}
}
