/*
 * Shows an MRAID ad as a feed item inside a padded container, with an optional menu button.
 * bindItem configures the MraidView only once. It sizes the view from the item, wires
 * native-feature callbacks that each record a click first, adds lifecycle callbacks, and then
 * loads the item's script. onMeasure shrinks that declared size to fit the padded space, and
 * onLayout centers the scaled box and pins the menu button to the bottom end. Impressions go
 * through AdTracker, and pre-embedded ads also get an AdWebSession that is created after page load
 * and finished on detach. contentItem is lateinit, so bindItem must succeed before trackImpression
 * or detach read it.
 */
package flipboard.gui.section.item

import admenu.AdMenuHelper
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import display.DisplayUtils
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.AdViewBase
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.service.AdTracker
import flipboard.service.FlipboardApp
import flipboard.service.Section
import measurement.AdWebSession
import theme.ThemeUtils
import app.ads.AdVisibilityTracker
import app.ads.ItemOpener
import util.UserAgentFormatter
import util.findActivity
import visibility.AdVisibilityListener

/**
 * Item view for MRAID native ads.
 */
class MraidAdItemView(context: Context) :
    AdViewBase(context), SectionItem, AdVisibilityListener, AdVisibilityTracker.Listener {
    override val view: MraidAdItemView get() = this
    /**
     * The setter tints the menu button black for light backgrounds and white otherwise. bindItem
     * also reads this flag to paint the background, so set it before binding.
     */
    var lightBackground = false
        set(value) {
            ThemeUtils.setTint(menuButton, ThemeUtils.getColor(context, if (value) R.color.black else R.color.white))
            field = value
        }
    private lateinit var contentItem: FeedItem
    override val item: FeedItem get() = contentItem
    private var contentWidth = 0
    private var contentHeight = 0
    /**
     * True only when the item's declared size is exactly 1x1. Such items lose their padding and
     * fill the whole measured space unscaled.
     */
    private var isTrackingPixel = false
    /**
     * Makes bindItem one-shot: once a script is loaded, later calls with any other item are
     * ignored.
     */
    private var itemBound = false
    var onMraidViewLoaded: (() -> Unit)? = null
    /**
     * Stays null unless the ad is pre-embedded and its page has loaded. Every use goes through ?.
     * so earlier calls do nothing.
     */
    private var impressionTracker: AdWebSession? = null

    private val itemSpaceOverflow: Int by bindDimen(R.dimen.item_space_overflow)
    private val mraidView: MraidView by bindView(R.id.mraid_container)
    private val visibilityTracker = AdVisibilityTracker(this)
    private val menuButton = ImageView(context)

    /**
     * Read once at construction. When false the button is never added, but bindItem still tints it
     * and sets its click listener.
     */
    private val showMenuButton: Boolean =
        AdMenuHelper.isMenuEnabled()

    init {
        inflate(context, R.layout.item_mraid_ad, this)
        // Equal overflow padding top and bottom; bindItem clears it again for tracking pixels.
        setPadding(0, itemSpaceOverflow, 0, itemSpaceOverflow)

        if (showMenuButton) {
            menuButton.setImageResource(R.drawable.ic_more_vert)
            menuButton.contentDescription = context.getString(R.string.more_button)
            menuButton.layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            val spacing = resources.getDimensionPixelSize(R.dimen.spacing_8)
            menuButton.setPadding(spacing, spacing, spacing, spacing)
            addView(menuButton)
        }
        menuButton.visibility = if (showMenuButton) VISIBLE else GONE
    }

    private fun trackClicks() {
        // Each native-feature callback calls this before acting, passing the item's click URLs,
        // its ad objects and a fixed tag string.
        AdTracker.trackClick(contentItem.clickTrackingUrls, contentItem.flintAd, contentItem.dfpNativeCustomTemplateAd, "celtraTag")
    }

    fun pauseMraid() = mraidView.pause()
    override fun onTimeSpent(timeSpentMillis: Long) {}
    override fun isOffsetAllowed(offset: Int) = false
    /**
     * Forwards the state to the visibility tracker and echoes it back unchanged.
     */
    override fun onActiveChanged(active: Boolean): Boolean {
        visibilityTracker.onActiveChanged(active)
        return active
    }

    override fun bindItem(parentSection: Section?, section: Section?, item: FeedItem?) {
        if (itemBound) {
            return
        }
        // A null item returns before itemBound is set, so a later call can still bind.
        contentItem = item ?: return
        if (lightBackground) {
            setBackgroundColor(ThemeUtils.getAttrColor(context, R.attr.backgroundDefault))
        }
        val itemSize = contentItem.size

        itemSize?.let {
            isTrackingPixel = it.width == 1 && it.height == 1
            // These pixel layout params become the unscaled size that onMeasure scales and
            // centers.
            mraidView.layoutParams.let { params ->
                params.width = DisplayUtils.dpToPx(it.width, findActivity(this))
                params.height = DisplayUtils.dpToPx(it.height, findActivity(this))
            }
        }

        // 1px ad is an edge case
        if (isTrackingPixel) {
            setPadding(0, 0, 0, 0)
        }

        mraidView.setUserAgentFormatter(UserAgentFormatter::formatFlipboardAndroidUserAgent)
        // Only telephone and SMS are offered to the ad as native features.
        mraidView.setSupportedFeatures(listOf(MraidView.Feature.TEL, MraidView.Feature.SMS))
        mraidView.setMraidNativeFeatureOpenBrowser { url ->
            trackClicks()
            AdTracker.openAdUrl(findActivity(this), section, contentItem.flintAd, url)
        }
        mraidView.setMraidNativeFeatureCallTel { url ->
            trackClicks()
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
            findActivity(this).startActivity(intent)
        }
        mraidView.setMraidNativeFeatureSendSms { url ->
            trackClicks()
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
            findActivity(this).startActivity(intent)
        }
        mraidView.setMraidNativeFeaturePlayVideo { url ->
            trackClicks()
            // Builds a standalone video item whose id and source are both the URL, so ItemOpener
            // can open it like any feed item.
            val videoItem = FeedItem()
            videoItem.id = url
            videoItem.sourceURL = url
            videoItem.type = "video"
            videoItem.dateCreated = System.currentTimeMillis()
            ItemOpener.openItem(findActivity(this), videoItem, "layout")
        }

        // We consume back button clicks ourselves when the webview is expanded
        // (so that it closes)
        val backPressListener = FlipboardActivity.BackPressListener {
            // Closing the expanded ad and returning true marks the back press as handled. The
            // listener is only registered while the ad is expanded.
            mraidView.close()
            return@BackPressListener true
        }

        mraidView.setMraidViewLoaded {
            if (contentItem.flintAd?.opensdk_preembedded == true) {
                // The web session is created on the main thread and only for pre-embedded ads;
                // until then impressionTracker stays null and the tracking calls below do nothing,
                // so an impression logged before the page loaded is told to the new session.
                FlipboardApp.getInstance().runOnMainThread {
                    impressionTracker = AdWebSession.create(mraidView.webView)
                    if (contentItem.flintAd?.impressionLogged == true) impressionTracker?.apply { trackLoaded(); trackImpression() }
                }
            }
            onMraidViewLoaded?.invoke()
        }
        mraidView.setMraidViewExpanded {
            // Expand and close each record their metric URL and add or remove the same listener
            // instance, so the two callbacks stay paired.
            val url = contentItem.metricValues?.tap_to_expand
            AdTracker.trackMetric(url, contentItem.flintAd, true, false)
            findActivity(this).addBackPressListener(backPressListener)
        }
        mraidView.setMraidViewClosed {
            val url = contentItem.metricValues?.collapse
            AdTracker.trackMetric(url, contentItem.flintAd, true, false)
            findActivity(this).removeBackPressListener(backPressListener)
        }

        // A missing script is loaded as an empty string, and a missing ad is treated as not
        // pre-embedded.
        mraidView.loadScript(
            contentItem.script ?: "",
            contentItem.flintAd?.opensdk_preembedded ?: false
        )

        itemBound = true

        ThemeUtils.setTint(menuButton, ThemeUtils.getColor(context, if (lightBackground) R.color.black else R.color.white))
        // The listener captures the section and item of this bind.
        menuButton.setOnClickListener { AdMenuHelper.showMenu(findActivity(this), section, item, this) }
    }

    override fun isSwipeable() = false

    override fun trackImpression() {
        // Items without a flint ad track nothing.
        val ad = contentItem.flintAd ?: return

        // Loaded is reported to the web session on every call. The AdTracker impression is logged
        // only while impressionLogged is false.
        impressionTracker?.apply { trackLoaded() }

        if (!ad.impressionLogged) {
            AdTracker.logImpression(ad.impressionValue, AdTracker.EventType.IMPRESSION, ad.impression_tracking_urls, ad, this)
            impressionTracker?.apply { trackImpression() }
        }
    }

    override fun onDetachedFromWindow() {
        val ad = contentItem.flintAd
        // The session is finished and dropped only once an impression was logged; otherwise it
        // survives detach.
        if (ad != null && ad.impressionLogged) {
            impressionTracker?.apply { finish() }
            impressionTracker = null
        }
        super.onDetachedFromWindow()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val pL = paddingLeft
        val pT = paddingTop
        val pB = b - t - paddingBottom
        val pR = r - l - paddingRight
        // Centers the scaled content in the padded box. For example, width 1080, no padding and
        // contentWidth 540 give cL = 270.
        val cL = pL + (pR - pL - contentWidth) / 2
        val cT = pT + (pB - pT - contentHeight) / 2
        mraidView.layoutTop(cT, cL, pR, Gravity.START)
        // The menu button sits on the bottom padding edge, aligned to the end between pL and pR.
        menuButton.layoutBottom(pB, pL, pR, Gravity.END)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val mWidth = MeasureSpec.getSize(widthMeasureSpec)
        val mHeight = MeasureSpec.getSize(heightMeasureSpec)

        if (isTrackingPixel) {
            // A tracking pixel takes the full measured size, exactly and without scaling.
            contentWidth = mWidth
            contentHeight = mHeight
            mraidView.measure(
                MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY)
            )
        } else {
            val availableWidth = mWidth - paddingLeft - paddingRight
            val availableHeight = mHeight - paddingTop - paddingBottom

            val unscaledWidth = mraidView.layoutParams.width
            val unscaledHeight = mraidView.layoutParams.height
            val widthScale = availableWidth.toFloat() / unscaledWidth.toFloat()
            val heightScale = availableHeight.toFloat() / unscaledHeight.toFloat()

            // Landscape ads use the width scale if the height at that scale still fits; all others
            // use the height scale. For available 1000x800 and an ad of 1200x600, the width scale
            // is 0.833 and 500 < 800, so the content becomes 1000x500. A 600x1200 ad gets 0.667
            // and becomes 400x800. The cap of 1 means ads are never enlarged.
            val scaleFactor = when {
                unscaledWidth > unscaledHeight && availableHeight.toFloat() > unscaledHeight * widthScale -> widthScale
                else -> heightScale
            }.coerceAtMost(1.0f)

            // Scale the content to fit into the available space
            mraidView.scaleX = scaleFactor
            mraidView.scaleY = scaleFactor

            // Calculate the scaled size of the content
            contentWidth = (unscaledWidth * scaleFactor).toInt()
            contentHeight = (unscaledHeight * scaleFactor).toInt()

            // Center in the available space
            mraidView.translationX = (contentWidth - unscaledWidth).toFloat() / 2
            mraidView.translationY = (contentHeight - unscaledHeight).toFloat() / 2

            // ...but keep the actual size the eventual pixel dimensions
            mraidView.measure(
                MeasureSpec.makeMeasureSpec(unscaledWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(unscaledHeight, MeasureSpec.EXACTLY)
            )
        }

        menuButton.measureView(widthMeasureSpec, heightMeasureSpec)
        // The container always takes the full spec sizes, whatever the measure mode.
        setMeasuredDimension(mWidth, mHeight)
    }
}
