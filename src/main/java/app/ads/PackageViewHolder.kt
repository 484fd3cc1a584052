/*
 * Requests ads from the Google Mobile Ads SDK and turns each response into an AdHolder whose ad
 * item the feed can render. The public fetch methods pass an Ad through fetchAdsWithAmazonBids,
 * which runs one mapping step on the IO scheduler and then hands off to a position loader on the
 * main thread. loadUnifiedDfpAd and loadDfpBannerAd build the actual SDK requests. Each of them
 * owns a serialized PublishSubject that the SDK callbacks complete with one AdHolder or fail with
 * an error, and the subject is returned wrapped in a timeout taken from config. The
 * loaded-callback handlers rewrite the Ad's item into FeedItem wrappers that point back to the
 * holder, through the feed-item builders and attachAdHolder.
 */
package app.ads

import adquery.AdQueryConfig
import adtemplates.CollectionAdFields
import adtemplates.DefaultAdFields
import adtemplates.FlintAdFields
import adtemplates.FsaAdFields
import adtemplates.ImageLoader
import adtemplates.PostAdFields
import adtemplates.SectionAdFields
import adutil.BrandSafetyKeys
import adutil.MinVersionChecker
import android.util.Log
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdSize
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.formats.AdManagerAdViewOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.gui.section.item.DfpBannerView
import flipboard.model.Ad
import flipboard.model.DfpAdSize
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.AdTracker
import flipboard.service.AdTracker.AdHolder
import flipboard.service.ConfigProvider
import flipboard.service.DevSettings
import flipboard.service.FeedItemStreams
import flipboard.service.FlipboardApp
import flipboard.service.Section
import flipboard.service.SettingsProvider
import flipboard.util.Log2
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import privacy.AmazonTamConfig
import rx.SimpleObserver
import rxutil.RxUtils
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Holds no fields. Each request creates its own subject, listener and loader, so requests do not
 * share per-request state inside this object.
 */
object PackageViewHolder {

    /**
     * Splits the candidate list into a GAM redirect ad and an optional competing ad, then requests
     * the redirect with that competing ad as a fallback. Any error becomes a "no-ad" holder, so
     * the returned stream does not fail. Delivery is moved to the main thread.
     */
    @JvmStatic
    fun fetchDfpRedirectAd(ads: List<Ad>, pageWidthDp: Int, pageHeightDp: Int, fromBriefing: Boolean, canPlaceVideoAd: Boolean, isScrolling: Boolean, adQueryConfig: AdQueryConfig, neighboringUrls: List<String>, section: Section?,
           adPosition: Int, brandSafetyTargetingKeys: BrandSafetyKeys?): Observable<AdHolder> {
        // The first ad whose sub_type is anything other than "dfp_redirect" becomes the competing
        // ad, which is served if the GAM request fails. It stays null when every ad is a redirect.
        val flintWinAd = ads.firstOrNull { it.sub_type != "dfp_redirect" }
        // When no redirect ad exists, a fresh Ad marked "no-ad" is requested instead, so the
        // loader always receives a non-null ad.
        val flintAd = ads.firstOrNull { it.sub_type == "dfp_redirect" } ?: Ad().apply { ad_type = "no-ad" }

        // Briefing and non-briefing placements are switched by separate settings flags.
        val enableAmazonTam = isAmazonTamEnabled(fromBriefing)

        // The adPosition and brand-safety keys are passed through unchanged to the position
        // loader.
        return RxUtils.deliverOnMain(fetchAdsWithAmazonBids(
            flintAd, pageWidthDp, pageHeightDp, fromBriefing, canPlaceVideoAd, isScrolling,
            adQueryConfig, neighboringUrls, section,
            enableAmazonTam = enableAmazonTam, adPosition = adPosition, flintWinAd = flintWinAd,
            brandSafetyTargetingKeys = brandSafetyTargetingKeys
        ).onErrorReturn {
            // The error fallback mutates the first element of the caller's list in place. The list
            // must be non-empty, or first() throws NoSuchElementException inside the error
            // handler.
            val ad = ads.first().apply { ad_type = "no-ad" }
            AdTracker.AdHolder(ad)
        })
    }

    /**
     * Loads a single DFP ad native + Mraid banner ad.
     */
    @JvmStatic
    fun loadUnifiedDfpAd(
            adHolder: AdHolder,
            section: Section?,
            fromBriefing: Boolean,
            pageWidthDp: Int,
            pageHeightDp: Int,
            neighboringUrls: List<String>,
            supportedAdSizes: List<DfpAdSize>? = null,
            targetingKeyValues: Map<String, Any>? = null,
            enablePromotedContent: Boolean = false,
            flintWinAd: Ad? = null,
            canOverrideDfpUnitId: Boolean = true
    ): Observable<AdHolder> {

        // If the app version is lower than the one required for native ads,
        // fall back to the DFP Mraid banner ads
        val versionName = if (fromBriefing) ConfigProvider.config().dfpMinAppVersionNativeBriefing
        else ConfigProvider.config().dfpMinAppVersionNative
        // Below the configured minimum version, native formats are skipped entirely and only a
        // banner request is made. That path never uses the flintWinAd fallback or promoted
        // templates.
        if (!MinVersionChecker.isSupported(versionName, fromBriefing)) {
            return loadDfpBannerAd(adHolder, section, fromBriefing, neighboringUrls, supportedAdSizes, targetingKeyValues)
        }

        // The log tag is the shared tag alone when this is the main log, or the shared tag plus
        // the log's name otherwise. The same pattern is used for every debug line in this object.
        val log = AdTracker.log
        if (log.isEnabled) {
            Log.d(if (log == Log2.MAIN) Log2.tag else Log2.tag + ": " + log.name,
                    "[ Loading DFP ad using native + banner unified request ... ]")
        }

        // A single serialized subject is shared by every format loader and the failure listener
        // below. Whichever SDK callback fires first emits and completes it. toSerialized keeps
        // emissions from different callbacks from overlapping.
        val adObservable = PublishSubject.create<AdHolder>().toSerialized()

        // The developer override replaces the unit id on the caller's item before the loader reads
        // it. The override is skipped when the caller opts out.
        if (canOverrideDfpUnitId) {
            DevSettings.dfpUnitOverride()?.let { dfpUnitOverride ->
                adHolder.ad.item.dfp_unit_id = dfpUnitOverride
            }
        }

        if (log.isEnabled) {
            Log.d(if (log == Log2.MAIN) Log2.tag else Log2.tag + ": " + log.name,
                    "DFP request info: Unit ID: ${adHolder.ad.item.dfp_unit_id}, Banner ad sizes: ${supportedAdSizes?.joinToString { "${it.width}x${it.height}" }}")
        }

        // Throws NullPointerException when the item has no dfp_unit_id and no developer override
        // applied.
        val adLoaderBuilder = AdLoader.Builder(FlipboardApp.instance.appContext, adHolder.ad.item.dfp_unit_id!!)

        // Each let block registers one format only if its config gate passes and otherwise returns
        // the builder unchanged, so the set of formats the SDK may return depends on config,
        // version and arguments. Native ads are always registered.
        adLoaderBuilder
                .withNativeAdOptions(createNativeAdOptions())
                .addNativeAdLoader(adHolder, adObservable)
                .let {
                    val minVersionName = if (fromBriefing) ConfigProvider.config().dfpMinAppVersionNativeCustomTemplateBriefing
                    else ConfigProvider.config().dfpMinAppVersionNativeCustomTemplate
                    // Briefing placements read their own minimum version for the custom template.
                    // The promoted collection, promoted content and FSA gates below read a single
                    // config value for both placements.
                    if (MinVersionChecker.isSupported(minVersionName, fromBriefing)) {
                        it.addCustomTemplate(adHolder, adObservable)
                    } else {
                        it
                    }
                }
                .let {
                    val minVersionName = if (fromBriefing) ConfigProvider.config().dfpMinAppVersionLegacyVideoCustomTemplateBriefing
                    else ConfigProvider.config().dfpMinAppVersionLegacyVideoCustomTemplate

                    if (MinVersionChecker.isSupported(minVersionName, fromBriefing)) {
                        it.addLegacyVideoTemplate(adHolder, adObservable)
                    } else {
                        it
                    }
                }
                .let {
                    // The promoted storyboard template is checked regardless of enablePromotedContent
                    if (MinVersionChecker.isSupported(ConfigProvider.config().dfpMinAppVersionPromotedStoryboardCustomTemplate, false)) {
                        it.addPromotedStoryboardTemplate(adHolder, adObservable, pageWidthDp, pageHeightDp)
                    } else {
                        it
                    }
                }
                .let {
                    val minVersionName = ConfigProvider.config().dfpMinAppVersionPromotedCollectionCustomTemplate
                    // Promoted collection and promoted content are registered only when the caller
                    // enables promoted content and the version gate passes.
                    if (enablePromotedContent && MinVersionChecker.isSupported(minVersionName, fromBriefing)) {
                        it.addPromotedCollectionTemplate(adHolder, adObservable, pageWidthDp, pageHeightDp)
                    } else {
                        it
                    }
                }
                .let {
                    val minimumVersionName = ConfigProvider.config().dfpMinAppVersionPromotedContentCustomTemplate
                    if (enablePromotedContent && MinVersionChecker.isSupported(minimumVersionName, fromBriefing)) {
                        it.addPromotedContentTemplate(adHolder, adObservable, pageWidthDp, pageHeightDp)
                    } else {
                        it
                    }
                }
                .let {
                    val minimumVersionName = ConfigProvider.config().dfpMinAppVersionFSACustomTemplate
                    // The FSA template is registered only when the caller's banner sizes include
                    // 1x1. For example, sizes [300x250, 1x1] register it, while [300x250] alone
                    // does not.
                    val hasOneByOneBannerSize = supportedAdSizes?.find { it.width == 1 && it.height == 1 } != null
                    if (hasOneByOneBannerSize && MinVersionChecker.isSupported(minimumVersionName, fromBriefing)) {
                        it.addFsaCustomTemplate(adHolder, adObservable)
                    } else {
                        it
                    }
                }
                .let {
                    // Only a competing ad from fetchDfpRedirectAd adds this template. When that
                    // template loads, it emits the competing ad rather than adHolder.
                    if (flintWinAd != null) {
                        it.addFlintWinTemplate(adObservable, flintWinAd)
                    } else {
                        it
                    }
                }
                .let {
                    // Also request standard banner inventory
                    if (supportedAdSizes != null) {
                        // When supportedAdSizes is null, no banner format is requested and only
                        // native or custom formats can fill.
                        it.addBannerAdLoader(supportedAdSizes, adHolder, section, adObservable, fromBriefing)
                    } else {
                        it
                    }
                }
                .let {
                    // Captured when the listener is built, just before loadAd, so the failure
                    // handler can add the elapsed request time to the ad's loadingTime.
                    val startTime = System.currentTimeMillis()
                    it.withAdListener(object : AdListener() {
                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            val errorCode = adError.code
                            val listenerLog = AdTracker.log
                            if (listenerLog.isEnabled) {
                                Log.d(if (listenerLog == Log2.MAIN) Log2.tag else Log2.tag + ": " + listenerLog.name,
                                        "DFP ad request failed to load, error code ($errorCode)")
                            }
                            // The time is accumulated, not assigned, so loadingTime keeps any time
                            // recorded earlier for the same ad.
                            adHolder.ad.loadingTime +=
                                    (System.currentTimeMillis() - startTime)
                            // Nothing is emitted if no one is subscribed yet. In that case the
                            // caller sees only the timeout error.
                            if (adObservable.hasObservers()) {
                                if (flintWinAd != null) {
                                    if (listenerLog.isEnabled) {
                                        Log.d(if (listenerLog == Log2.MAIN) Log2.tag else Log2.tag + ": " + listenerLog.name,
                                                "We serve Flint ad instead")
                                    }
                                    // This local holder shadows the outer adHolder. It wraps the
                                    // competing ad so the failed GAM holder is not emitted.
                                    val adHolder = AdHolder(flintWinAd)
                                    attachAdHolder(adHolder)
                                    // Only a no-fill failure records a reason. For example, a
                                    // flcpm of 2.5 gives "GAM_nofill_2.5". Other error codes still
                                    // serve the competing ad but leave impressionReason unchanged.
                                    if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
                                        flintWinAd.impressionReason = "GAM_nofill_${flintWinAd.flcpm}"
                                    }
                                    adObservable.onNext(adHolder)
                                    adObservable.onComplete()
                                } else if (adObservable.hasObservers()) {
                                    adObservable.onError(IOException("DFP ad request failed to load, error code ($errorCode)"))
                                }
                            }
                        }

                        override fun onAdImpression() {
                        }

                        override fun onAdLoaded() {
                        }

                        // Clicks are tracked with the outer holder's click_tracking_urls, not
                        // those of any competing ad emitted on failure.
                        override fun onAdOpened() {
                            val flintAd = adHolder.ad
                            AdTracker.trackClick(flintAd.click_tracking_urls, flintAd)
                        }
                    })
                }
                .build()
                .loadAd(buildAdRequest(null, neighboringUrls, targetingKeyValues))

        // If no callback emits within this many seconds, the stream fails with TimeoutException.
        // That case is logged as non-fatal, and the error still reaches the subscriber.
        val timeoutSeconds = ConfigProvider.config().dfpMraidAdsTimeoutSeconds
        return adObservable.timeout(timeoutSeconds, TimeUnit.SECONDS).doOnError {
            if (it is TimeoutException) {
                CrashReporter.logNonFatal(it, "DFP request timed out after $timeoutSeconds seconds")
            }
        }
    }

    /**
     * Builds a placeholder redirect ad for a given unit id and runs it through the normal loader.
     * Amazon bidding is off, the section's own unit id is not used, and no error fallback is
     * added, so failures reach the caller.
     */
    fun requestDfpAd(section: Section?, dfpUnitId: String, pageWidthDp: Int, pageHeightDp: Int): Observable<AdHolder> {
        // Construct a fake empty ad
        val ad = Ad()
        ad.ad_type = "native"
        ad.sub_type = "dfp_redirect"
        ad.item = FeedItem("dfp-redirect")
        ad.item.dfp_unit_id = dfpUnitId

        // Unlike the public fetch methods, the result is not wrapped in deliverOnMain here.
        return fetchAdsWithAmazonBids(
                ad = ad,
                pageWidthDp = pageWidthDp,
                pageHeightDp = pageHeightDp,
                fromBriefing = false,
                canPlaceVideoAd = true,
                isScrolling = false,
                neighboringUrls = emptyList(),
                section = section,
                useSectionUnitUId = false,
                enableAmazonTam = false,
                adPosition = -1
        )
    }

    /**
     * Tries the ads strictly in list order and returns the first one that loads. If every ad
     * fails, it returns the first ad marked "no-ad". The list must be non-empty, because ads[0] is
     * read before anything else.
     */
    @JvmStatic
    fun fetchFirstAvailableAd(
            ads: List<Ad>, pageWidthDp: Int, pageHeightDp: Int, fromBriefing: Boolean,
            canPlaceVideoAd: Boolean, isScrolling: Boolean,
            adQueryConfig: AdQueryConfig,
            neighboringUrls: List<String>,
            section: Section? = null,
            adPosition: Int = -1,
            brandSafetyTargetingKeys: BrandSafetyKeys? = null): Observable<AdHolder> {
        val enableAmazonTam = isAmazonTamEnabled(fromBriefing)
        // Building these observables starts no request. Each one is subscribed only when the chain
        // reaches it.
        var firstAd = fetchAdsWithAmazonBids(
                ad = ads[0], pageWidthDp = pageWidthDp, pageHeightDp = pageHeightDp,
                fromBriefing = fromBriefing, canPlaceVideoAd = canPlaceVideoAd,
                isScrolling = isScrolling, adQueryConfig = adQueryConfig,
                neighboringUrls = neighboringUrls, section = section,
                enableAmazonTam = enableAmazonTam,
                adPosition = adPosition,
                brandSafetyTargetingKeys = brandSafetyTargetingKeys
        )

        // For ads A, B and C, the loop builds A, falling back to B on error, and B falling back to
        // C. C is requested only if both A and B fail.
        for (i in 1 until ads.size) {
            val ad = ads[i]
            val newAd = fetchAdsWithAmazonBids(
                    ad = ad, pageWidthDp = pageWidthDp, pageHeightDp = pageHeightDp,
                    fromBriefing = fromBriefing, canPlaceVideoAd = canPlaceVideoAd,
                    isScrolling = isScrolling, adQueryConfig = adQueryConfig,
                    neighboringUrls = neighboringUrls, section = section,
                    enableAmazonTam = enableAmazonTam,
                    adPosition = adPosition,
                    brandSafetyTargetingKeys = brandSafetyTargetingKeys
            )

            // Any error, including a timeout, from the chain built so far moves on to the next ad.
            // The error itself is discarded.
            firstAd = firstAd.onErrorResumeNext { newAd }
        }

        // The final fallback mutates ads[0] in place to "no-ad", even if a later ad was the last
        // one tried.
        return RxUtils.deliverOnMain(firstAd.onErrorReturn {
            val ad = ads.first().apply { ad_type = "no-ad" }
            AdTracker.AdHolder(ad)
        })
    }

    // INTERNAL METHODS

    private fun fetchAdsWithAmazonBids(
            ad: Ad,
            pageWidthDp: Int,
            pageHeightDp: Int,
            fromBriefing: Boolean,
            canPlaceVideoAd: Boolean,
            isScrolling: Boolean,
            adQueryConfig: AdQueryConfig = AdQueryConfig(),
            neighboringUrls: List<String>,
            section: Section? = null,
            useSectionUnitUId: Boolean = true,
            enableAmazonTam: Boolean = false,
            adPosition: Int = -1,
            flintWinAd: Ad? = null,
            brandSafetyTargetingKeys: BrandSafetyKeys? = null
    ): Observable<AdHolder> {

        // Emits one dummy value on the IO scheduler, maps it through AdvertisingIdFetcher.instance
        // there, and moves the result to the main thread. The position loader then flat-maps it
        // into the actual ad stream, receiving every request parameter unchanged.
        return RxUtils.observeOnMain(RxUtils.subscribeOnIo(Observable.just(0))
                .map(AdvertisingIdFetcher.instance))
                .flatMap(DfpNativeAdLoader.AdPositionLoader(
                        ad, adPosition, flintWinAd, section, pageWidthDp, pageHeightDp,
                        adQueryConfig, fromBriefing, isScrolling, canPlaceVideoAd,
                        brandSafetyTargetingKeys, neighboringUrls, useSectionUnitUId, enableAmazonTam
                ))
    }

    /**
     * The settings store "disable" flags, so the result is their negation for the matching
     * placement.
     */
    private fun isAmazonTamEnabled(fromBriefing: Boolean): Boolean {
        return if (fromBriefing)
            !SettingsProvider.settings().disableAmazonTAMBriefing
        else
            !SettingsProvider.settings().disableAmazonTAM
    }

    @JvmStatic
    fun fetchAmazonTargeting(): Observable<Map<String, @JvmSuppressWildcards Any>> {
        // The Observable is cold: every subscription builds and sends a new Amazon bid request.
        // What is emitted, and when, is decided by AmazonTamCallback using the emitter.
        return Observable.create<Map<String, Any>> { emitter ->
            val adRequest = DTBAdRequest()

            // The us_privacy target is attached only when a privacy string is available.
            val usPrivacyString = AmazonTamConfig.usPrivacyString()
            if (usPrivacyString != null) {
                adRequest.putCustomTarget("us_privacy", usPrivacyString)
            }

            // A single 300x250 slot is requested. The slot id differs between debug and release
            // builds.
            adRequest.setSizes(DTBAdSize(
                    300, 250,
                    if (FlipboardApp.instance.isDebugBuild()) "YOUR_AMAZON_SLOT_ID_1" else "YOUR_AMAZON_SLOT_ID_2"
            ))

            adRequest.loadAd(DfpNativeAdLoader.AmazonTamCallback(emitter))
        }
    }

    /**
     * Loads a single DFP Mraid banner ad.
     */
    @JvmStatic
    fun loadDfpBannerAd(
            adHolder: AdHolder,
            section: Section?,
            fromBriefing: Boolean,
            neighboringUrls: List<String>,
            supportedAdSizes: List<DfpAdSize>?,
            targetingKeyValues: Map<String, Any>?
    ): Observable<AdHolder> {
        // Loads a banner by itself through an AdManagerAdView, used when native requests are below
        // their minimum version. The developer unit override is always applied here. The stream
        // emits the loaded holder, or fails on load error or timeout.
        UserAgentFormatter.record("NativeAdHelper:handleDfpMraidAd")

        val log = AdTracker.log
        if (log.isEnabled) {
            Log.d(if (log == Log2.MAIN) Log2.tag else Log2.tag + ": " + log.name,
                    "[ Loading DFP banner ad... ]")
        }

        DevSettings.dfpUnitOverride()?.let { dfpUnitOverride ->
            adHolder.ad.item.dfp_unit_id = dfpUnitOverride
        }

        if (log.isEnabled) {
            Log.d(if (log == Log2.MAIN) Log2.tag else Log2.tag + ": " + log.name,
                    "DFP request info: Unit ID: ${adHolder.ad.item.dfp_unit_id}, Banner ad sizes: ${supportedAdSizes?.joinToString { "${it.width}x${it.height}" }}")
        }

        val adObservable = PublishSubject.create<AdHolder>().toSerialized()
        // A null or empty size list makes no request and goes to the else branch.
        if (RxUtils.isNotNullOrEmpty(supportedAdSizes)) {
            AdManagerAdView(FlipboardApp.instance.appContext).apply {
                // A null unit id leaves the view's adUnitId unset rather than failing here.
                adHolder.ad.item.dfp_unit_id?.let { adUnitId = it }
                // Every supported size is offered to the view, and the server picks the one it
                // fills.
                supportedAdSizes?.let { sizes -> setAdSizes(*sizes.map { AdSize(it.width, it.height) }.toTypedArray()) }
                val startTime = System.currentTimeMillis()
                // Because the listener is created in the same apply block as startTime, the
                // failure handler measures time from view setup.
                adListener = object : AdListener() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        val errorCode = adError.code
                        val listenerLog = AdTracker.log
                        if (listenerLog.isEnabled) {
                            Log.d(if (listenerLog == Log2.MAIN) Log2.tag else Log2.tag + ": " + listenerLog.name,
                                    "DFP banner ad failed to load ($errorCode)")
                        }
                        adHolder.ad.loadingTime +=
                                (System.currentTimeMillis() - startTime)
                        if (adObservable.hasObservers()) {
                            adObservable.onError(IOException("DFP Ad failed to load, error code $errorCode"))
                        }
                    }

                    override fun onAdLoaded() {
                        // this@apply is the view created above. It is passed on so the handler can
                        // wrap it in a DfpBannerView.
                        handleBannerAdLoaded(adHolder, adObservable, fromBriefing, section, this@apply)
                    }

                    override fun onAdOpened() {
                        super.onAdOpened()

                        // Clicks here use the item's clickTrackingUrls and flintAd, unlike the
                        // unified listener, which reads them from the Ad.
                        val item = adHolder.ad.item
                        if (item != null) {
                            AdTracker.trackClick(item.clickTrackingUrls, item.flintAd)
                        }
                    }
                }
                loadAd(buildAdRequest(null, neighboringUrls, targetingKeyValues))
            }
        } else {
            // This branch runs before the subject is returned, so no one is subscribed yet and
            // onError is skipped. The caller's stream then ends with the timeout error after
            // dfpMraidAdsTimeoutSeconds.
            val throwable = IllegalStateException("device is not big enough to render any of our supported DFP banner ad size or this version is not supported")
            CrashReporter.reportError(throwable)
            if (adObservable.hasObservers()) {
                adObservable.onError(throwable)
            }
        }

        // The same timeout applies as in loadUnifiedDfpAd, read separately at each call.
        val timeoutSeconds = ConfigProvider.config().dfpMraidAdsTimeoutSeconds
        return adObservable.timeout(timeoutSeconds, TimeUnit.SECONDS).doOnError {
            if (it is TimeoutException) {
                CrashReporter.logNonFatal(it, "DFP request timed out after $timeoutSeconds seconds")
            }
        }
    }

    // ADLOADERBUILDER EXTENSION METHODS

    /**
     * Adds templates needed to handle proprietary inventory (legacy ad template used by video ads)
     */
    private fun AdLoader.Builder.addLegacyVideoTemplate(
            adHolder: AdHolder,
            adObservable: Subject<AdHolder>): AdLoader.Builder {
        // Each add*Template method below registers one custom format id with a loaded handler and
        // a tap handler. The tap handlers only log the click label.
        return this.forCustomFormatAd(
                "12231345",
                { customTemplateAd ->
                    handleLegacyVideoTemplateLoaded(adHolder, adObservable, customTemplateAd)
                },
                { _, clickLabel ->
                    onLegacyVideoTemplateTapped(clickLabel)
                }
        )
    }

    /**
     * Adds templates needed to handle proprietary inventory
     */
    private fun AdLoader.Builder.addCustomTemplate(
            adHolder: AdHolder,
            adObservable: Subject<AdHolder>): AdLoader.Builder {
        return this.forCustomFormatAd(
                "11778778",
                { customTemplateAd ->
                    handleCustomTemplateLoaded(adHolder, adObservable, customTemplateAd)
                },
                { _, clickLabel ->
                    onCustomTemplateTapped(clickLabel)
                }
        )
    }

    private fun AdLoader.Builder.addPromotedCollectionTemplate(
            adHolder: AdHolder,
            adObservable: Subject<AdHolder>,
            pageWidthDp: Int, pageHeightDp: Int): AdLoader.Builder {
        return this.forCustomFormatAd(
                "11863184",
                { customTemplateAd ->
                    handlePromotedCollectionLoaded(adObservable, adHolder, pageWidthDp, pageHeightDp, customTemplateAd)
                },
                { _, clickLabel ->
                    onPromotedCollectionTapped(clickLabel)
                }
        )
    }

    private fun AdLoader.Builder.addPromotedContentTemplate(adHolder: AdHolder,
                                                            adObservable: Subject<AdHolder>,
                                                            pageWidthDp: Int, pageHeightDp: Int): AdLoader.Builder {
        return this.forCustomFormatAd(
                "12094409",
                { customTemplateAd ->
                    handlePromotedContentLoaded(adObservable, adHolder, pageWidthDp, pageHeightDp, customTemplateAd)
                },
                { _, clickLabel ->
                    onPromotedContentTapped(clickLabel)
                }
        )
    }

    private fun AdLoader.Builder.addPromotedStoryboardTemplate(
            adHolder: AdHolder,
            adObservable: Subject<AdHolder>,
            pageWidthDp: Int, pageHeightDp: Int): AdLoader.Builder {

        return this.forCustomFormatAd(
                "11917292",
                { customTemplateAd ->
                    handlePromotedStoryboardLoaded(adObservable, adHolder, pageWidthDp, pageHeightDp, customTemplateAd)
                },
                { _, clickLabel ->
                    onPromotedStoryboardTapped(clickLabel)
                }
        )
    }

    private fun AdLoader.Builder.addFsaCustomTemplate(
            adHolder: AdHolder,
            adObservable: Subject<AdHolder>): AdLoader.Builder {
        return this.forCustomFormatAd(
                "11865507",
                { customTemplateAd ->
                    handleFsaTemplateLoaded(adHolder, adObservable, customTemplateAd)
                },
                { _, clickLabel ->
                    onFsaTemplateTapped(clickLabel)
                }
        )
    }

    private fun AdLoader.Builder.addFlintWinTemplate(
            adObservable: Subject<AdHolder>,
            flintWinAd: Ad): AdLoader.Builder {
        return this.forCustomFormatAd(
                "11863818",
                { customTemplateAd ->
                    handleHeaderBiddingTemplateLoaded(flintWinAd, adObservable, customTemplateAd)
                },
                { _, clickLabel ->
                    onFlintWinTapped(clickLabel)
                }
        )
    }

    private fun AdLoader.Builder.addBannerAdLoader(
            supportedAdSizes: List<DfpAdSize>,
            adHolder: AdHolder,
            section: Section?,
            adObservable: Subject<AdHolder>, fromBriefing: Boolean): AdLoader.Builder {
        // DfpAdSize values are converted one-for-one into SDK AdSize values and passed as varargs.
        val adSizes = supportedAdSizes.map { AdSize(it.width, it.height) }.toTypedArray()
        forAdManagerAdView({ loadedBannerAdView ->
            handleBannerAdLoaded(adHolder, adObservable, fromBriefing, section, loadedBannerAdView)
        }, *adSizes)
        // Default view options are built and applied. The banner callback reuses
        // handleBannerAdLoaded, as the standalone banner path does.
        val params = AdManagerAdViewOptions.Builder().build()
        return this.withAdManagerAdViewOptions(params)
    }

    private fun AdLoader.Builder.addNativeAdLoader(
            adHolder: AdHolder,
            adObservable: Subject<AdHolder>): AdLoader.Builder {
        // Native ads always go to handleNativeAdLoaded, which does not call attachAdHolder.
        return this.forNativeAd({ unifiedNativeAd ->
            handleNativeAdLoaded(adHolder, adObservable, unifiedNativeAd)
        })
    }

    // AD-LOADED CALLBACK METHODS

    private fun handleHeaderBiddingTemplateLoaded(
            ad: Ad,
            adObservable: Subject<AdHolder>,
            customTemplateAd: NativeCustomFormatAd
    ) {
        // ImageLoader is used here only for the hide flag in the debug log.
        val imageLoader = ImageLoader(customTemplateAd)
        val log = AdTracker.log
        if (log.isEnabled) {
            Log.d(if (log == Log2.MAIN) Log2.tag else Log2.tag + ": " + log.name,
                    "DFP unified request header bidding ad loaded, hide = ${imageLoader.shouldHide()}")
        }
        // The template ad is stored on the competing ad's item, and a new holder is created for
        // it. The adHolder being requested is not emitted on this path.
        ad.item.dfpNativeCustomTemplateAd = customTemplateAd
        val adHolder = AdHolder(ad)
        attachAdHolder(adHolder)
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    private fun handleLegacyVideoTemplateLoaded(adHolder: AdHolder,
                                                adObservable: Subject<AdHolder>,
                                                customTemplateAd: NativeCustomFormatAd) {
        val log = AdTracker.log
        if (log.isEnabled) {
            Log.d(if (log == Log2.MAIN) Log2.tag else Log2.tag + ": " + log.name,
                    "DFP unified request custom template ad loaded")
        }
        // A "_" or blank LineItemID becomes null, and so does a missing one.
        val lineItemId =
                (customTemplateAd.getText("LineItemID")
                        ?.toString()?.let { sanitizeLineItemValue(it) })

        // The ad's item is replaced by a native-ad wrapper built from the template. Both wrapper
        // items already point to adHolder, so attachAdHolder is not called.
        adHolder.ad.item = buildLegacyTemplateFeedItem(customTemplateAd, adHolder)
        adHolder.ad.lineItemId = lineItemId
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    private fun handleCustomTemplateLoaded(adHolder: AdHolder,
                                           adObservable: Subject<AdHolder>,
                                           customTemplateAd: NativeCustomFormatAd) {
        val log = AdTracker.log
        if (log.isEnabled) {
            Log.d(if (log == Log2.MAIN) Log2.tag else Log2.tag + ": " + log.name,
                    "DFP unified request custom template ad loaded")
        }
        val lineItemId =
                (customTemplateAd.getText("LineItemID")
                        ?.toString()?.let { sanitizeLineItemValue(it) })

        // This matches the legacy video handler except that fields are read through FlintAdFields.
        adHolder.ad.item = buildCustomTemplateFeedItem(customTemplateAd, adHolder)
        adHolder.ad.lineItemId = lineItemId
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    private fun handlePromotedCollectionLoaded(adObservable: Subject<AdHolder>,
                                               adHolder: AdHolder,
                                               pageWidthDp: Int, pageHeightDp: Int,
                                               customTemplateAd: NativeCustomFormatAd) {
        val log = AdTracker.log
        if (log.isEnabled) {
            Log.d(if (log == Log2.MAIN) Log2.tag else Log2.tag + ": " + log.name,
                    "DFP promoted collection ad loaded")
        }

        // The collection fields are read once, and the id is validated before any fetch.
        val data = CollectionAdFields(customTemplateAd)
        val collectionId = data.collectionId()
        val lineItemId = data.lineItemId()
        val filter = data.filter()
        val locale = data.lang()

        if (log.isEnabled) {
            Log.d(if (log == Log2.MAIN) Log2.tag else Log2.tag + ": " + log.name,
                    "Promoted Collection data: $collectionId [Line Item ID]: $lineItemId [filter]: $filter [lang]: $locale")
        }

        // A missing collection id fails the shared subject at once, with no fallback to other
        // formats.
        if (collectionId == null) {
            adObservable.onError(IllegalStateException("Invalid Promoted collection"))
            return
        }

        // Fetches the collection on IO and delivers it on main. CollectionAdBinder is responsible
        // for emitting the holder, and fetch errors are forwarded to the subject. SimpleObserver
        // only keeps the subscription alive.
        RxUtils.ioToMain(FeedItemStreams.collection(collectionId, lineItemId, null, filter, locale))
                .doOnNext(CollectionAdBinder(adHolder, lineItemId, data, adObservable, pageWidthDp, pageHeightDp, customTemplateAd))
                .doOnError(ErrorForwarder(adObservable))
                .subscribe(SimpleObserver())
    }

    private fun handlePromotedContentLoaded(adObservable: Subject<AdHolder>,
                                            adHolder: AdHolder,
                                            pageWidthDp: Int, pageHeightDp: Int,
                                            customTemplateAd: NativeCustomFormatAd) {
        val log = AdTracker.log
        if (log.isEnabled) {
            Log.d(if (log == Log2.MAIN) Log2.tag else Log2.tag + ": " + log.name,
                    "DFP promoted content ad loaded")
        }

        val data = PostAdFields(customTemplateAd)
        val remoteId = data.remoteId()
        val lineItemId = data.lineItemId()
        val stationId = data.stationId()
        val filter = data.filter()
        val locale = data.lang()

        if (log.isEnabled) {
            Log.d(if (log == Log2.MAIN) Log2.tag else Log2.tag + ": " + log.name,
                    "Promoted Content data: $remoteId [Line Item ID]: $lineItemId [filter]: $filter [lang]: $locale")
        }

        if (remoteId == null) {
            adObservable.onError(IllegalStateException("Invalid Promoted content"))
            return
        }

        // Unlike the collection handler, this passes the template's ad index and station id.
        // Errors are forwarded through StreamErrorForwarder.
        RxUtils.ioToMain(FeedItemStreams.collection(remoteId, lineItemId, data.adIndex(),
                filter, locale, stationId))
                .doOnNext(PostAdBinder(adHolder, lineItemId, data, adObservable, pageWidthDp, pageHeightDp, customTemplateAd))
                .doOnError(StreamErrorForwarder(adObservable))
                .subscribe(SimpleObserver())
    }

    private fun handlePromotedStoryboardLoaded(adObservable: Subject<AdHolder>,
                                               adHolder: AdHolder,
                                               pageWidthDp: Int, pageHeightDp: Int,
                                               customTemplateAd: NativeCustomFormatAd) {
        val log = AdTracker.log
        if (log.isEnabled) {
            Log.d(if (log == Log2.MAIN) Log2.tag else Log2.tag + ": " + log.name,
                    "DFP promoted storyboard ad loaded")
        }

        val data = SectionAdFields(customTemplateAd)
        val collectionId = data.collectionId()
        val lineItemId = data.lineItemId()
        // Filter and lang are read directly from the template and cleaned with
        // sanitizeLineItemValue, so "_" or blank values become null.
        val filter = customTemplateAd.getText("Filter")?.toString()?.let { sanitizeLineItemValue(it) }
        val locale = customTemplateAd.getText("Lang")?.toString()?.let { sanitizeLineItemValue(it) }

        if (log.isEnabled) {
            Log.d(if (log == Log2.MAIN) Log2.tag else Log2.tag + ": " + log.name,
                    "Promoted storyboard data: $collectionId [Line Item ID]: $lineItemId [filter]: $filter [lang]: $locale")
        }

        // A blank id is rejected here too, while the collection handler rejects only null.
        if (collectionId.isNullOrBlank()) {
            adObservable.onError(IllegalStateException("Invalid Promoted storyboard"))
            return
        }

        // Only one item is requested, with size = 1, for the storyboard.
        RxUtils.ioToMain(FeedItemStreams.collection(collectionId, lineItemId, null, filter, locale, size = 1))
                .doOnNext(SectionAdBinder(adHolder, lineItemId, data, adObservable, pageWidthDp, pageHeightDp, customTemplateAd))
                .doOnError(AdErrorForwarder(adObservable))
                .subscribe(SimpleObserver())
    }

    private fun handleBannerAdLoaded(
            adHolder: AdHolder,
            adObservable: Subject<AdHolder>,
            fromBriefing: Boolean,
            section: Section?,
            loadedBannerAdView: AdManagerAdView
    ) {
        val log = AdTracker.log
        if (log.isEnabled) {
            Log.d(if (log == Log2.MAIN) Log2.tag else Log2.tag + ": " + log.name,
                    "DFP unified request banner ad loaded")
        }

        // An empty string, not null, is stored when the response has no adapter name.
        adHolder.ad.mediationAdapterClassName =
                loadedBannerAdView.responseInfo?.mediationAdapterClassName ?: ""
        adHolder.ad.ad_type = "standard"
        adHolder.ad.item.type = "mraid-adx"
        // The size actually served is recorded as the only entry. A missing adSize is stored as
        // 0x0.
        adHolder.ad.item.dfp_ad_sizes = listOf(DfpAdSize(
                loadedBannerAdView.adSize?.width ?: 0,
                loadedBannerAdView.adSize?.height ?: 0
        ))

        // The loaded SDK view is wrapped in a DfpBannerView bound to the section. The wrapper is
        // kept on the holder for later display.
        val dfpBannerView = DfpBannerView(FlipboardApp.instance.appContext)
        dfpBannerView.setFromBriefing(fromBriefing)
        dfpBannerView.setPublisherAdView(loadedBannerAdView)
        dfpBannerView.bind(null, section, adHolder.ad.item)
        adHolder.dfpView = dfpBannerView

        // Attaching happens after item.type is set to "mraid-adx", so attachAdHolder sees the
        // banner type when it decides whether to wrap the item.
        attachAdHolder(adHolder)

        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    private fun handleNativeAdLoaded(
            adHolder: AdHolder,
            adObservable: Subject<AdHolder>,
            unifiedNativeAd: NativeAd
    ) {
        val log = AdTracker.log
        if (log.isEnabled) {
            Log.d(if (log == Log2.MAIN) Log2.tag else Log2.tag + ": " + log.name,
                    "DFP unified request ${if (unifiedNativeAd.mediaContent?.hasVideoContent() == true) "native video ad" else "native ad"} loaded from adapter: ${unifiedNativeAd.responseInfo?.mediationAdapterClassName ?: ""}")
        }
        // The adapter name is recorded before the item is replaced, and an empty string is used
        // when it is absent.
        adHolder.ad.mediationAdapterClassName =
                unifiedNativeAd.responseInfo?.mediationAdapterClassName ?: ""
        adHolder.ad.item = buildNativeAdFeedItem(unifiedNativeAd, adHolder)
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    private fun handleFsaTemplateLoaded(adHolder: AdHolder,
                                        adObservable: Subject<AdHolder>,
                                        customTemplateAd: NativeCustomFormatAd) {
        val log = AdTracker.log
        if (log.isEnabled) {
            Log.d(if (log == Log2.MAIN) Log2.tag else Log2.tag + ": " + log.name,
                    "DFP unified request FSA custom template ad loaded")
        }
        // The script and brand-safety flag come from the FSA template fields, and LineItemID is
        // cleaned like the other templates.
        val data = FsaAdFields(customTemplateAd)
        val lineItemId =
                (customTemplateAd.getText("LineItemID")
                        ?.toString()?.let { sanitizeLineItemValue(it) })

        val ad = adHolder.ad
        ad.ad_type = "standard"
        ad.lineItemId = lineItemId
        val item = ad.item
        item.dfpNativeCustomTemplateAd = customTemplateAd
        item.script = data.script()
        item.brandSafetyAd = data.brandSafety()
        item.type = "mraid"
        // The model's own AdSize type is used here, not the SDK's, and it is fixed at 1x1 for FSA.
        item.size = flipboard.model.ads.AdSize(1, 1)
        // The item is marked "mraid" before attaching, and the item is kept as is rather than
        // rebuilt.
        attachAdHolder(adHolder)
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    // AD-TAPPED CALLBACKS

    private fun onLegacyVideoTemplateTapped(clickLabel: String) {
        // The tap callbacks are identical and only log. Click tracking happens in the AdListener's
        // onAdOpened.
        val log = AdTracker.log
        if (log.isEnabled) {
            Log.d(if (log == Log2.MAIN) Log2.tag else Log2.tag + ": " + log.name,
                    "DFP tap on custom template, label: $clickLabel")
        }
    }

    private fun onCustomTemplateTapped(clickLabel: String) {
        val log = AdTracker.log
        if (log.isEnabled) {
            Log.d(if (log == Log2.MAIN) Log2.tag else Log2.tag + ": " + log.name,
                    "DFP tap on custom template, label: $clickLabel")
        }
    }

    private fun onPromotedCollectionTapped(clickLabel: String) {
        val log = AdTracker.log
        if (log.isEnabled) {
            Log.d(if (log == Log2.MAIN) Log2.tag else Log2.tag + ": " + log.name,
                    "DFP tap on custom template, label: $clickLabel")
        }
    }

    private fun onPromotedContentTapped(clickLabel: String) {
        val log = AdTracker.log
        if (log.isEnabled) {
            Log.d(if (log == Log2.MAIN) Log2.tag else Log2.tag + ": " + log.name,
                    "DFP tap on custom template, label: $clickLabel")
        }
    }

    private fun onPromotedStoryboardTapped(clickLabel: String) {
        val log = AdTracker.log
        if (log.isEnabled) {
            Log.d(if (log == Log2.MAIN) Log2.tag else Log2.tag + ": " + log.name,
                    "DFP tap on custom template, label: $clickLabel")
        }
    }

    private fun onFsaTemplateTapped(clickLabel: String) {
        val log = AdTracker.log
        if (log.isEnabled) {
            Log.d(if (log == Log2.MAIN) Log2.tag else Log2.tag + ": " + log.name,
                    "DFP tap on custom template, label: $clickLabel")
        }
    }

    private fun onFlintWinTapped(clickLabel: String) {
        val log = AdTracker.log
        if (log.isEnabled) {
            Log.d(if (log == Log2.MAIN) Log2.tag else Log2.tag + ": " + log.name,
                    "DFP tap on custom template, label: $clickLabel")
        }
    }

    // HELPER METHODS

    fun sanitizeLineItemValue(lineItemValue: String): String? {
        // "_" and blank values are treated as missing
        return if (lineItemValue == "_" || lineItemValue.isBlank()) null else lineItemValue
    }

    /**
     * Links a holder to its item so the feed can find the ad from the item. A null item does
     * nothing. A group links every child. A plain content item, meaning neither video nor mraid
     * nor mraid-adx, is replaced by a native-ad wrapper through buildContentReferenceAd.
     */
    fun attachAdHolder(adHolder: AdHolder) {
        val feedItem = adHolder.ad.item
        if (feedItem != null) {
            feedItem.adHolder = adHolder
            // Group children get the holder, but the group itself is never wrapped.
            if (feedItem.isGroup) {
                val groupItems = feedItem.items
                if (groupItems != null) {
                    for (groupAdItem in groupItems) {
                        groupAdItem.adHolder = adHolder
                    }
                }
            } else if (!feedItem.isVideoAd && !feedItem.isMraidAd && !feedItem.isMraidAdx) {
                // This reassigns the ad's item. The original item stays reachable only through the
                // wrapper's refersTo.
                adHolder.ad.item = buildContentReferenceAd(feedItem, adHolder)
            }
        }
    }

    /**
     * Builds the banner sizes that fit the page, each also gated by the query config and a
     * per-size minimum version. For a 320x568 dp page, 300x250 fits (320 > 300 and 568 > 250),
     * 300x600 does not (568 is not above 600), and 360x470 does not (320 < 360). That leaves
     * 300x250, plus 1x1 if allowed.
     */
    @JvmStatic
    fun getDfpBannerSizes(pageWidthDp: Int,
                          pageHeightDp: Int,
                          adQueryConfig: AdQueryConfig,
                          fromBriefing: Boolean): List<DfpAdSize> {
        // Specify the ad sizes that this page can support.
        val config = ConfigProvider.config()
        val dfpMinAppVersionBanner = if (fromBriefing) config.dfpMinAppVersionBannerBriefing else config.dfpMinAppVersionBanner
        val adSizeList = ArrayList<DfpAdSize>()
        // The 300-wide sizes need strictly larger page dimensions, so a page exactly 300 dp wide
        // gets neither.
        if (adQueryConfig.allow300x250 && pageWidthDp > 300 && pageHeightDp > 250 && MinVersionChecker.isSupported(dfpMinAppVersionBanner["300x250"], fromBriefing)) {
            adSizeList.add(DfpAdSize(300, 250))
        }
        if (adQueryConfig.allow300x600 && pageWidthDp > 300 && pageHeightDp > 600 && MinVersionChecker.isSupported(dfpMinAppVersionBanner["300x600"], fromBriefing)) {
            adSizeList.add(DfpAdSize(300, 600))
        }
        // The 360x470 size accepts an exact fit, because it uses >= rather than >.
        if (adQueryConfig.allow360x470 && pageWidthDp >= 360 && pageHeightDp >= 470 && MinVersionChecker.isSupported(dfpMinAppVersionBanner["360x470"], fromBriefing)) {
            adSizeList.add(DfpAdSize(360, 470))
        }
        // The 1x1 size has no page-size check. Including it is what enables the FSA template in
        // loadUnifiedDfpAd.
        if (adQueryConfig.allow1x1 && MinVersionChecker.isSupported(dfpMinAppVersionBanner["1x1"], fromBriefing)) {
            adSizeList.add(DfpAdSize(1, 1))
        }
        return adSizeList
    }

    /**
     * Builds a two-level item: a native-adx item holding the template's content, wrapped by a
     * native-ad item whose id is derived from the ad id. Both items carry the template and the
     * holder.
     */
    private fun buildLegacyTemplateFeedItem(customTemplateAd: NativeCustomFormatAd, adHolder: AdHolder): FeedItem {

        val data = DefaultAdFields(customTemplateAd)
        // A separate synthetic dfp-native-ad FeedItem carrying the ad's title, attribution etc.
        val dfpNativeAdItem = FeedItem().apply {
            // The inner id comes from the template object's hash code, so it is not stable across
            // separate loads of the same creative.
            id = "synthetic-dfp-native-ad-${customTemplateAd.hashCode()}"
            type = "native-adx"
            dfpNativeCustomTemplateAd = customTemplateAd
            title = data.title()
            strippedExcerptText = data.excerpt()
            authorDisplayName = data.advertiser()
            callToActionText = data.callToAction()
            sourceURL = data.clickUrl()
            brandSafetyAd = data.brandSafety()
            // The image is read straight from the "image" asset, not through DefaultAdFields.
            val image = customTemplateAd.getImage("image")
            if (image != null) {
                val feedImage = Image(null, null, image.uri.toString())
                feedImage.drawable = image.drawable
                // The original size comes from the drawable's intrinsic size. It is 0 when the
                // drawable is null.
                feedImage.original_width = image.drawable?.intrinsicWidth ?: 0
                feedImage.original_height = image.drawable?.intrinsicHeight ?: 0
                this.image = feedImage
            }
            val authorImage = data.authorImage()
            if (authorImage != null) {
                val feedAuthorImage = Image(null, null, authorImage.uri.toString())
                feedAuthorImage.drawable = authorImage.drawable
                this.authorImage = feedAuthorImage
            }
            this.adHolder = adHolder
        }
        // The native-ad FeedItem that wraps the synthetic item and carries the adHolder
        return FeedItem().apply {
            type = "native-ad"
            refersTo = dfpNativeAdItem
            // For example, ad_id 42 gives "ad-42". A null ad_id produces "ad-null".
            id = "ad-${adHolder.ad.ad_id}"
            dfpNativeCustomTemplateAd = customTemplateAd
            this.adHolder = adHolder
        }
    }

    /**
     * This is the same structure as buildLegacyTemplateFeedItem, but every field, including the
     * main image, comes through FlintAdFields.
     */
    private fun buildCustomTemplateFeedItem(customTemplateAd: NativeCustomFormatAd, adHolder: AdHolder): FeedItem {

        val data = FlintAdFields(customTemplateAd)

        // A separate synthetic dfp-native-ad FeedItem carrying the ad's title, attribution etc.
        val dfpNativeAdItem = FeedItem().apply {
            id = "synthetic-dfp-native-ad-${customTemplateAd.hashCode()}"
            type = "native-adx"
            dfpNativeCustomTemplateAd = customTemplateAd
            title = data.title()
            strippedExcerptText = data.excerpt()
            authorDisplayName = data.advertiser()
            callToActionText = data.callToAction()
            sourceURL = data.clickUrl()
            brandSafetyAd = data.brandSafety()
            val image = data.image()
            if (image != null) {
                val feedImage = Image(null, null, image.uri.toString())
                feedImage.drawable = image.drawable
                feedImage.original_width = image.drawable?.intrinsicWidth ?: 0
                feedImage.original_height = image.drawable?.intrinsicHeight ?: 0
                this.image = feedImage
            }
            val authorImage = data.authorImage()
            if (authorImage != null) {
                val feedAuthorImage = Image(null, null, authorImage.uri.toString())
                feedAuthorImage.drawable = authorImage.drawable
                this.authorImage = feedAuthorImage
            }
            this.adHolder = adHolder
        }

        // The native-ad FeedItem that wraps the synthetic item and carries the adHolder
        return FeedItem().apply {
            type = "native-ad"
            refersTo = dfpNativeAdItem
            id = "ad-${adHolder.ad.ad_id}"
            dfpNativeCustomTemplateAd = customTemplateAd
            this.adHolder = adHolder
        }
    }

    /**
     * Builds the same two-level structure from a unified native ad. It stores dfpUnifiedNativeAd
     * instead of the custom-template field, and it sets no click URL or brand-safety flag.
     */
    private fun buildNativeAdFeedItem(unifiedNativeAd: NativeAd, adHolder: AdHolder): FeedItem {

        // A separate synthetic dfp-native-ad FeedItem carrying the ad's title, attribution etc.
        val dfpNativeAdItem = FeedItem().apply {
            id = "synthetic-dfp-native-ad-${unifiedNativeAd.hashCode()}"
            type = "native-adx"
            dfpUnifiedNativeAd = unifiedNativeAd
            // Text assets pass through sanitizeLineItemValue, so a headline of "_" or all spaces
            // becomes a null title.
            title = unifiedNativeAd.headline?.let { sanitizeLineItemValue(it) }
            strippedExcerptText = unifiedNativeAd.body?.let { sanitizeLineItemValue(it) }
            authorDisplayName = unifiedNativeAd.advertiser?.let { sanitizeLineItemValue(it) }
            callToActionText = unifiedNativeAd.callToAction?.let { sanitizeLineItemValue(it) }
            // Only the first image is used. An image without a URI is skipped entirely.
            val image = unifiedNativeAd.images.firstOrNull()
            if (image != null) {
                val uri = image.uri
                if (uri != null) {
                    val feedImage = Image(null, null, uri.toString())
                    feedImage.drawable = image.drawable
                    feedImage.original_width = image.drawable?.intrinsicWidth ?: 0
                    feedImage.original_height = image.drawable?.intrinsicHeight ?: 0
                    this.image = feedImage
                }
            }
            this.adHolder = adHolder
        }

        // The native-ad FeedItem that wraps the synthetic item and carries the adHolder
        return FeedItem().apply {
            type = "native-ad"
            refersTo = dfpNativeAdItem
            id = "ad-${adHolder.ad.ad_id}"
            dfpUnifiedNativeAd = unifiedNativeAd
            this.adHolder = adHolder
        }
    }

    /**
     * Marks the content item to hide its caret, then wraps it in a native-ad item that reuses the
     * content's id and template.
     */
    private fun buildContentReferenceAd(
            contentItem: FeedItem,
            adHolder: AdHolder
    ): FeedItem {
        // This mutates the caller's item, so the change is visible anywhere else that item is
        // referenced.
        contentItem.hideCaretIcon = true
        return FeedItem().apply {
            type = "native-ad"
            refersTo = contentItem
            id = contentItem.id
            this.adHolder = adHolder
            dfpNativeCustomTemplateAd = contentItem.dfpNativeCustomTemplateAd
        }
    }

    /**
     * Requests custom video controls for native video ads, and leaves the other native options at
     * their defaults.
     */
    private fun createNativeAdOptions(): NativeAdOptions {
        return NativeAdOptions.Builder().setVideoOptions(
                VideoOptions.Builder().setCustomControlsRequested(true).build())
                .build()
    }

    /**
     * Turns targeting key/values into custom targeting. Collection values become lists of their
     * toString results, and any other value becomes its toString. A String value under "udid" is
     * also set as the publisher-provided id. For example, {"pos": 3, "tags": ["a", "b"]} sends
     * pos="3" and tags=["a", "b"].
     */
    fun buildAdRequest(contentUrl: String?,
                       neighboringContentUrls: List<String>?,
                       targetingKeyValues: Map<String, Any>?): AdManagerAdRequest {
        val builder = AdManagerAdRequest.Builder()

        // A null map is treated as empty, so the request carries no custom targeting and no
        // publisher-provided id.
        val keyValues: Map<String, Any> = targetingKeyValues ?: emptyMap()
        for ((key, value) in keyValues) {
            if (value is Collection<*>) {
                builder.addCustomTargeting(key, ArrayList(value.map { it.toString() }))
            } else {
                builder.addCustomTargeting(key, value.toString())
            }
        }

        (keyValues["udid"] as? String)?.let { builder.setPublisherProvidedId(it) }

        val log = AdTracker.log
        if (log.isEnabled) {
            Log.d(if (log == Log2.MAIN) Log2.tag else Log2.tag + ": " + log.name,
                    "DFP request info: Targeting key/values: ${keyValues.entries.joinToString { (key, value) -> "$key=$value" }}")
        }

        // These info lines are written unconditionally, unlike the debug logging above, which is
        // gated on isEnabled.
        log.info("[GAM Request] Content URL: $contentUrl")
        if (contentUrl != null) {
            builder.setContentUrl(contentUrl)
        }

        log.info("[GAM Request] Neighboring content URLs: ${neighboringContentUrls?.joinToString(", ")}")
        // Neighboring URLs are forwarded as given. An empty list is still set, and only null skips
        // the call.
        if (neighboringContentUrls != null) {
            builder.setNeighboringContentUrls(neighboringContentUrls)
        }

        return builder.build()
    }
}
