/*
 * Hosts an `MraidView` that shows a sponsored MRAID creative in a feed, scales it down to fit the
 * space, and reports tracking events. `setAd` binds a `FeedItem` once: it sizes the ad from the
 * item's dp size, routes native features (browser, phone, SMS, video) through handlers that report
 * a click before acting, wires the loaded, expanded and closed callbacks, and loads the script.
 * Visibility changes go through `AdVisibilityTracker`, which calls back `onImpression` and
 * `onViewEnded`. Both feed the `AdWebSession` made after load for pre-embedded ads, and
 * `adManager`'s tracking. `setAd` must run before these callbacks because `contentItem` is
 * lateinit, and `adManager` must be assigned before an impression arrives.
 */
package flipboard.gui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.service.AdManager
import flipboard.service.AdTracker
import flipboard.service.FlipboardApp
import measurement.AdWebSession
import tracking.AdVisibilityListener
import units.dpToPx
import app.ads.AdVisibilityTracker
import app.ads.ItemOpener
import util.findActivity
import util.formatFlipboardAndroidUserAgent

/**
 * Displays a sponsored MRAID ad.
 */
class SponsoredMraidAdView : AdViewBase, AdVisibilityListener, AdVisibilityTracker.Listener {
    /**
     * The ad container from the layout inflated in the constructor; its layout params carry the
     * ad's unscaled pixel size used by `onMeasure`.
     */
    private val mraidView: MraidView by bindView(
        this,
        R.id.homescreen_mraid_ad_container
    )

    private val visibilityTracker: AdVisibilityTracker = AdVisibilityTracker(this)

    private lateinit var contentItem: FeedItem

    /**
     * When non-null, caps the height through an AT_MOST spec, except for 1x1 ads, which fill
     * whatever size they are given.
     */
    private var maxHeight: Int? = null

    /**
     * The scaled size of the ad from the last `onMeasure`, read by `onLayout` to center it inside
     * the padding.
     */
    private var measuredWidth = 0
    private var measuredHeight = 0

    /**
     * Makes `setAd` bind only once; later calls return without effect.
     */
    private var adBound = false

    var onMraidViewLoaded: (() -> Unit)? = null

    lateinit var adManager: AdManager

    /**
     * Exists only between a pre-embedded load and the next `onViewEnded`; while null, the
     * `recordImpression` and `finish` calls are skipped.
     */
    private var adSession: AdWebSession? = null
    private var isOneByOne = false

    /**
     * Width matches the parent and height wraps the scaled ad; the padding set here is removed
     * again for 1x1 ads in `setAd`.
     */
    constructor(context: Context, maxHeight: Int?) : super(context) {
        this.maxHeight = maxHeight
        View.inflate(context, R.layout.homescreen_mraid_ad_item, this)
        layoutParams = MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val paddingTopBottom = resources.getDimensionPixelSize(R.dimen.spacing_20)
        val paddingLeftRight = resources.getDimensionPixelSize(R.dimen.spacing_32)
        setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom)
    }

    fun pauseMraidView() {
        mraidView.pause()
    }

    /**
     * Forwards the state to the tracker, which decides when to call `onImpression` and
     * `onViewEnded`.
     */
    override fun onVisibilityChanged(isVisible: Boolean): Boolean {
        visibilityTracker.setVisible(isVisible)
        return isVisible
    }

    /**
     * Sends the viewed metric with the visible duration, then finishes and drops the measurement
     * session, so a later impression is not recorded on it.
     */
    override fun onViewEnded(visibleTimeMs: Long) {
        val customAdMetricValues = contentItem.getMetricValues()
        customAdMetricValues?.viewed?.let {
            AdTracker.trackViewed(it, visibleTimeMs, null, null, true)
        }
        adSession?.finish()
        adSession = null
    }

    /**
     * Records the impression on the measurement session if there is one, then fires the Flint ad's
     * impression URLs through the ad manager with the same session.
     */
    override fun onImpression() {
        adSession?.recordImpression()
        contentItem.getFlintAd()?.let { flintAd ->
            adManager.trackAdEvent(
                flintAd,
                flintAd.impression_tracking_urls,
                AdTracker.EventType.IMPRESSION,
                adSession,
                this
            )
        }
    }

    /**
     * Called first by every native-feature handler, so each outbound action counts as one click on
     * the item's click URLs and ad objects.
     */
    private fun reportClick() {
        val itemClickUrls = contentItem.clickTrackingUrls
        val flintAd = contentItem.getFlintAd()
        val dfpNativeCustomTemplateAd = contentItem.getDfpNativeCustomTemplateAd()
        AdTracker.trackClick(itemClickUrls, flintAd, dfpNativeCustomTemplateAd, "celtraTag")
    }

    /**
     * Session creation is posted to the main thread and runs after this callback returns, so
     * `onMraidViewLoaded` is invoked before the session exists.
     */
    private fun onMraidLoaded() {
        if (contentItem.getFlintAd()?.opensdk_preembedded == true) {
            FlipboardApp.instance.postOnMainThread { initSession() }
        }
        onMraidViewLoaded?.invoke()
    }

    private fun initSession() {
        // The session is bound to the ad's web view, so it can only be created once the page has
        // loaded.
        adSession = AdWebSession.create(mraidView.webView)
        // An impression logged before the page loaded is told to the new session.
        if (contentItem.getFlintAd()?.impressionLogged == true) adSession?.recordImpression()
    }

    /**
     * Tracks the tap-to-expand metric, then lets back presses reach `handleBack` while the ad is
     * expanded.
     */
    private fun onMraidExpanded(handler: FlipboardActivity.BackPressListener) {
        val customAdMetricValues = contentItem.getMetricValues()
        val url = customAdMetricValues?.tap_to_expand
        AdTracker.trackMetric(url, contentItem.getFlintAd(), true, true)

        // Register back button press handler
        findActivity().addBackPressListener(handler)
    }

    private fun onMraidClosed(handler: FlipboardActivity.BackPressListener) {
        val customAdMetricValues = contentItem.getMetricValues()
        // Reports the collapse metric; a null value from `getMetricValues` passes a null URL to
        // `trackMetric`.
        val url = customAdMetricValues?.collapse
        AdTracker.trackMetric(url, contentItem.getFlintAd(), true, true)

        // When an ad is expanded, BackPressListeners are automatically registered
        // We must de-register it on close otherwise it will consume all back button events
        findActivity().removeBackPressListener(handler)
    }

    private fun openBrowser(url: String) {
        reportClick()
        val activity = findActivity()
        // The URL is opened through `AdTracker` together with the Flint ad rather than with a
        // plain intent.
        AdTracker.openAdUrl(activity, null, contentItem.getFlintAd(), url)
    }

    private fun callTel(url: String) {
        reportClick()
        // `ACTION_DIAL` opens the dialer with the number filled in; it does not place the call.
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
        findActivity().startActivity(intent)
    }

    private fun sendSms(url: String) {
        reportClick()
        // `ACTION_SENDTO` with the ad's URI opens a messaging app addressed to it.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
        findActivity().startActivity(intent)
    }

    private fun playVideo(url: String) {
        reportClick()
        // Builds a throwaway video item whose id and source are both the ad's URL, so the regular
        // item opener can play it.
        val item = FeedItem()
        item.setId(url)
        item.setSourceURL(url)
        item.setType("video")
        item.setDateCreated(System.currentTimeMillis())
        ItemOpener.open(findActivity(), item, "layout")
    }

    private fun handleBack(): Boolean {
        // Collapses the expanded ad and returns true, so the back press is consumed and does not
        // go on to the activity.
        mraidView.close()
        return true
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var layoutLeft = paddingLeft
        var layoutTop = paddingTop
        // Right and bottom are relative to this view, since `left` and `top` are subtracted.
        // Example: 400 px of content width with a measured ad of 300 px moves the left edge in by
        // 50.
        val layoutRight = right - left - paddingRight
        val layoutBottom = bottom - top - paddingBottom
        val w = layoutRight - layoutLeft
        val h = layoutBottom - layoutTop
        layoutLeft += (w - measuredWidth) / 2
        layoutTop += (h - measuredHeight) / 2
        AdViewBase.layoutView(mraidView, layoutTop, layoutLeft, layoutRight, Gravity.START)
    }

    /**
     * Two paths: a 1x1 ad fills the given size exactly, and any other ad is scaled down to fit
     * while keeping its aspect ratio.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightSpec = heightMeasureSpec
        // The height cap replaces the parent's height spec.
        if (maxHeight != null && !isOneByOne) {
            heightSpec = MeasureSpec.makeMeasureSpec(maxHeight!!, MeasureSpec.AT_MOST)
        }
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        var heightSize = MeasureSpec.getSize(heightSpec)
        if (isOneByOne) {
            // The 1x1 ad fills the full spec size, with padding already cleared in `setAd`.
            measuredWidth = widthSize
            measuredHeight = heightSize
            mraidView.measure(
                MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY)
            )
        } else {
            val availableWidth = widthSize - paddingLeft - paddingRight
            val availableHeight = heightSize - paddingTop - paddingBottom
            val mraidWidth = mraidView.layoutParams.width
            val mraidHeight = mraidView.layoutParams.height
            // Example: an ad of 600x500 px with 480x1000 px available gives `scaleWidth` 0.8. The
            // ad is wider than tall and 1000 > 400, so scale stays 0.8 and the measured size is
            // 480x400.
            val scaleWidth = availableWidth / mraidWidth.toFloat()
            var scale: Float

            // Compute scale
            if (MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED || (mraidWidth > mraidHeight && availableHeight > mraidHeight * scaleWidth)) {
                scale = scaleWidth
            } else {
                scale = availableHeight / mraidHeight.toFloat()
            }
            // Example: 900x600 px available for a 600x500 ad gives a height scale of 1.2, which is
            // clamped to 1.0.
            scale = Math.min(scale, 1.0f) // Never scale up
            mraidView.scaleX = scale
            mraidView.scaleY = scale
            measuredWidth = (mraidWidth * scale).toInt()
            measuredHeight = (mraidHeight * scale).toInt()

            // Center ad by adding translation to account for skipped layout spaces (e.g. translate 300x300 ad on a 400x300 screen)
            val dx = (measuredWidth - mraidWidth).toFloat()
            // Scaling pivots on the view's center, so the shrunk ad would appear inset by half the
            // lost size; a negative half-difference moves it back to the box edge. Example: 600 px
            // at 0.8 becomes 480, so translationX is -60.
            mraidView.translationX = dx / 2f
            val dy = (measuredHeight - mraidHeight).toFloat()
            mraidView.translationY = dy / 2f
            // The child is measured at its unscaled size, because scaling is applied through
            // scaleX and scaleY, not through layout.
            mraidView.measure(
                MeasureSpec.makeMeasureSpec(mraidWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mraidHeight, MeasureSpec.EXACTLY)
            )
            // The height wraps the scaled ad plus padding; the width stays at the full spec width.
            heightSize = measuredHeight + paddingTop + paddingBottom
        }
        setMeasuredDimension(widthSize, heightSize)
    }

    fun setAd(item: FeedItem?) {
        if (adBound) {
            return
        }
        // A null item leaves `adBound` false, so a later call can still bind.
        item ?: return

        contentItem = item
        // Converts the item's dp size to pixels for the layout params; with no size, the layout's
        // own params are kept and `isOneByOne` stays false.
        contentItem.size?.let {
            isOneByOne = it.width == 1 && it.height == 1
            val lp = mraidView.layoutParams
            lp.width = it.width.dpToPx(findActivity())
            lp.height = it.height.dpToPx(findActivity())
        }
        if (isOneByOne) {
            setPadding(0, 0, 0, 0)
        }
        // Set non-standard user agent
        mraidView.setUserAgentFormatter(::formatFlipboardAndroidUserAgent)
        // Only phone and SMS are declared supported; the browser and video handlers are still
        // registered below.
        mraidView.setSupportedFeatures(listOf(MraidView.NativeFeature.TEL, MraidView.NativeFeature.SMS))
        mraidView.setMraidNativeFeatureOpenBrowser { url: String -> openBrowser(url) }
        mraidView.setMraidNativeFeatureCallTel { url: String -> callTel(url) }
        mraidView.setMraidNativeFeatureSendSms { url: String -> sendSms(url) }
        mraidView.setMraidNativeFeaturePlayVideo { url: String -> playVideo(url) }

        // Register back button press handler whenever an expanded MRAID ad is visible
        // (when closed, de-register it), so we can consume the back button if necessary
        val mraidBackPressHandler: FlipboardActivity.BackPressListener = FlipboardActivity.BackPressListener { handleBack() }
        // The same handler instance goes to both the expanded and closed callbacks, so the
        // listener removed on close is the one that was added on expand.
        mraidView.setMraidViewLoaded {
            onMraidLoaded()
        }
        mraidView.setMraidViewExpanded {
            onMraidExpanded(mraidBackPressHandler)
        }
        mraidView.setMraidViewClosed {
            onMraidClosed(mraidBackPressHandler)
        }
        // Without a Flint ad the ad is loaded as not pre-embedded, and `onMraidLoaded` then
        // creates no measurement session.
        val preEmbedded = contentItem.getFlintAd()?.opensdk_preembedded ?: false
        mraidView.loadScript(contentItem.script ?: "", preEmbedded)
        // Set only after everything is wired, so an early return above does not block a later
        // bind.
        adBound = true
    }
}
