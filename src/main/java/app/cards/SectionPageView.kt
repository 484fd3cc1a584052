/*
 * Displays one section's feed as a vertical list of items inside a paging wrapper, with an
 * optional top action bar and ads placed between items. The constructor builds the views in order:
 * the action bar, then the page layout, then the root view, which is letterboxed on tablets. The
 * RecyclerView shares one LinearLayoutManager with the ItemType adapter. onCreate subscribes to
 * section, user, app-foreground and consent events; section events go through handleSectionEvent
 * into the adapter. Downward scrolling updates currentItemIndex and visiblePageCount, which drive
 * adManager.placeAds and loadAds. The manager calls back into getPlacedAds and tryToPlaceAd to
 * read and change the adapter's items.
 */
package app.cards

import ads.AdOptions
import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import board.BaseSectionPage
import board.BrandSafetyTargetingKeys
import board.MagazineActions
import board.PersonalizeResultHandler
import com.flipboard.data.models.ValidSectionLink
import config.FeatureConfig
import consent.ConsentManager
import customfeed.CustomFeedPresenter
import app.flip.ui.ItemFlipPresenter
import flipboard.activities.FlipboardActivity
import flipboard.core.AppResources
import flipboard.gui.ActionSheetBuilder
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.HeaderSpacingDecoration
import flipboard.gui.SponsoredMraidAdView
import flipboard.gui.board.PersonalizeSheet as BoardPersonalizer
import flipboard.gui.getViewHolders
import flipboard.gui.section.FlipLauncher
import flipboard.gui.section.FlipTarget
import flipboard.gui.section.SectionActionContext
import flipboard.gui.section.SectionActionLauncher
import flipboard.gui.section.SectionAdapter
import flipboard.gui.section.SectionContributors
import flipboard.gui.section.SectionReflipHandler
import flipboard.gui.section.ShareSheet
import flipboard.gui.section.SubsectionsDialog
import flipboard.gui.section.item.MraidAdItemView
import flipboard.io.SectionIo
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.AdManager
import flipboard.service.FLAdManager
import flipboard.service.FlipEventHandler
import flipboard.service.FlipboardApp
import flipboard.service.SectionEvent as FollowingChangedEvent
import flipboard.service.Section
import flipboard.service.SectionUpdater
import flipboard.service.SharedItemMapper
import flipboard.service.User
import flipboard.space.SubsectionBar
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Log2
import flipboard.util.UserActions
import app.ads.ActionHandler
import app.ads.CrashReporter
import helpers.FlipboardLauncher
import helpers.SectionModel
import helpers.Snackbars
import app.ads.activity as flipboardActivity
import subscribers.SilentObserver as SimpleObserver
import rxlife.ViewBinder
import theme.ThemeUtils
import tools.AndroidUtil
import tools.AppStateMonitor
import tools.RxUtil
import usage.UsageEvents
import java.util.TreeMap
import kotlin.math.max

/**
 * Shows the items of a section in a paging RecyclerView, with an optional action bar on top.
 */
class SectionPageView(
        private val activity: FlipboardActivity,
        model: SectionModel,
        section: Section,
        navFrom: String,
        private val showReadMoreOnFlipboardButton: Boolean,
        private val isInHomeCarousel: Boolean,
        private val headerHeight: Int = 0,
        private val onUserSelectedSubsection: ((ValidSectionLink) -> Unit)? = null,
        private val parentSection: Section? = null,
        private val subsections: List<ValidSectionLink>? = null,
        subsectionsBarState: SubsectionBar.State? = null,
        navFromSection: Section? = null,
        navFromItem: FeedItem? = null,
        hideActionBar: Boolean = false,
) : BaseSectionPage(section, model, navFrom) {
    /**
     * Callbacks for an ad's lifecycle: loaded, given a view, clicked and dismissed. Each one
     * receives the Ad it concerns.
     */
    interface AdListener {
        fun onAdLoaded(ad: Ad)

        fun onAdViewCreated(ad: Ad, adView: View)

        fun onAdClicked(ad: Ad)

        fun onAdDismissed(ad: Ad)
    }

    /**
     * The manager receives ::getPlacedAds and ::tryToPlaceAd, so it reads placed ads from, and
     * inserts ads into, feedAdapter. That property is initialized further down, so neither
     * callback may run while this constructor is still executing.
     */
    private val adManager = AdManager(
            activity,
            false,
            options = AdOptions(),
            getPlacedAds = ::getPlacedAds,
            tryToPlaceAd = ::tryToPlaceAd
    )

    /**
     * The section's feed configuration, passed to the adapter as nglFeedConfig.
     */
    private val feedConfig = section.getNglFeedConfig()

    /**
     * Shares the same adManager, so layout decisions and ad state refer to the same ads.
     */
    private val adLayoutHelper = AdLayoutHelper(activity, adManager)

    private val contentPadding = AndroidUtil.getContentPadding()
    /**
     * Height left for one page once the surrounding chrome is removed. For example, in the
     * carousel a 2000 px screen with a 100 px title bar, a 0 px header and a 150 px bottom nav
     * gives 1750 px. The adapter uses this height, and the home-screen ad is capped at a third of
     * it.
     */
    private val pageHeight: Int = if (isInHomeCarousel) {
        val titleBarHeight = activity.resources.getDimensionPixelSize(AppResources.dimen.home_carousel_title_bar_height)
        val bottomNavHeight = activity.resources.getDimensionPixelSize(AppResources.dimen.bottom_nav_height)
        AndroidUtil.getScreenHeight(activity) - titleBarHeight - headerHeight - bottomNavHeight
    } else {
        val actionBarHeight = activity.resources.getDimensionPixelSize(AppResources.dimen.package_action_bar_height)
        AndroidUtil.getScreenHeight(activity) - actionBarHeight - headerHeight
    }
    /**
     * A single vertical manager is shared by the RecyclerView, the adapter and every
     * visible-position lookup in this class.
     */
    private val layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)

    /**
     * Exposed to the base class through getSectionAdapterOverride.
     */
    private val sectionAdapter = SectionAdapter(
            true,
            isInHomeCarousel,
            parentSection,
            navFromSection,
            navFromItem
    )

    private val pageWrapper = ActivePageRecyclerViewWrapper(activity)

    /**
     * Null in the home carousel or when hideActionBar is set. Each listener passes the bar itself
     * and this page, so the companion handlers can reach both the activity and the page's state.
     */
    @SuppressLint("InflateParams")
    private val actionBar: CustomFeedAction? = if (isInHomeCarousel || hideActionBar) {
        null
    } else {
        CustomFeedAction(activity).apply {
            backButton.setOnClickListener { onBackClicked(model, this, it) }
            flipboardButton.setOnClickListener { onFlipboardClicked(this, it) }
            sectionTitleView.setOnClickListener { onSectionTitleClicked(this@SectionPageView, this, section, it) }
            shareButton.setOnClickListener { onShareClicked(this@SectionPageView, it) }
            flipButton.setOnClickListener { onFlipClicked(this@SectionPageView, it) }
            flipComposeButton.setOnClickListener { onFlipComposeClicked(section, this, it) }
            personalizeButton.setOnClickListener { onPersonalizeClicked(this@SectionPageView, section, this, it) }
            setNavFrom("layout")
            bind(section, parentSection, subsections, showReadMoreOnFlipboardButton)
            overflowButton.setOnClickListener { showOverflowMenu(this, section, this@SectionPageView, it) }
        }
    }

    /**
     * Vertical stack: the action bar at its fixed dimension height, then the paging wrapper
     * filling the rest.
     */
    private val pageLayout = LinearLayout(activity).apply {
        setBackgroundColor(ThemeUtils.getColor(flipboardActivity, AppResources.attr.backgroundDefault))
        orientation = LinearLayout.VERTICAL
        if (actionBar != null) {
            addView(
                    actionBar,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    flipboardActivity.resources.getDimensionPixelSize(AppResources.dimen.package_action_bar_height)
            )
            // Registered only when an action bar exists. updateTitleAlpha depends on this when it
            // dereferences actionBar with !!.
            pageWrapper.setOnHeaderViewVisibilityChange { updateTitleAlpha(this@SectionPageView, it) }
        }
        val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        )
        // In the carousel, the top margin leaves room for the carousel's title bar above the list.
        params.topMargin = if (isInHomeCarousel) {
            resources.getDimensionPixelSize(AppResources.dimen.home_carousel_title_bar_height)
        } else {
            0
        }
        addView(pageWrapper, params)
    }

    /**
     * If we're not on a phone, we want to present it centered and constrained.
     */
    private val rootView: View = if (FlipboardApp.instance.isTablet()) {
        // On tablets the page is centered at package_max_width over a letterbox background colour.
        FrameLayout(activity).apply {
            setBackgroundColor(ThemeUtils.getColor(flipboardActivity, AppResources.attr.packageLetterboxBackground))
            addView(pageLayout, FrameLayout.LayoutParams(
                    flipboardActivity.resources.getDimensionPixelSize(AppResources.dimen.package_max_width),
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
            ))
        }
    } else {
        pageLayout
    }

    /**
     * The last visible adapter position already handled; -1 means it has not been measured yet. It
     * marks the start of the next ad-placement window and is reset to -1 when the section is fully
     * cleared.
     */
    private var currentItemIndex: Int = -1
    /**
     * Pages scrolled past since the most recent ad placement; it is passed to fetchAds.
     */
    private var visiblePageCount: Int = 0
    /**
     * Becomes true on the first Clear event. Until then, ItemLoaded events only show the refresh
     * spinner, and Loaded catches up on the items from section.getItems().
     */
    private var sectionLoaded: Boolean = false
    /**
     * Set by loadAds while consent is pending. The consent-ready subscription clears it and
     * retries loadAds.
     */
    private var adsWaitingForConsent = false

    /** The server's home-screen MRAID ad, over the foot of a carousel page once it has come. */
    private var homeScreenAd: SponsoredMraidAdView? = null

    /**
     * Handles share, flip and reflip for the section. The reflip handler can insert a similar
     * article below the visible items, and a change to muted sources refreshes the adapter's
     * items.
     */
    private val navigationHelper = ActionHandler(
            activity = activity,
            parentSection = parentSection,
            section = section,
            onSubsectionSelected = onUserSelectedSubsection,
            model = model,
            navFromItem = navFromItem,
            onMutedSourcesChanged = ::notifyMutedSourcesChanged,
            navFrom = "layout",
            reflipHandler = SectionReflipHandler(
                    section = section,
                    insertSimilarArticle = ::tryInsertSimilarArticle
            )
    )

    /**
     * Holds the list items and places ads. It receives the same layout manager, ad manager and
     * page height as the rest of this class.
     */
    private val feedAdapter = ItemType(
            activity = activity,
            layoutManager = layoutManager,
            adManager = adManager,
            section = section,
            parentSection = parentSection,
            subsections = subsections,
            subsectionsBarState = subsectionsBarState,
            flipHelper = navigationHelper,
            adLayoutHelper = adLayoutHelper,
            nglFeedConfig = feedConfig,
            isInHomeCarousel = isInHomeCarousel,
            contentPadding = contentPadding,
            pageHeight = pageHeight,
            sectionAdapter = sectionAdapter
    )

    /**
     * The header spacing decoration is added before the adapter's own decoration. The touch helper
     * is attached only when FeatureConfig is enabled, and it asks isChildAdPlaceable about each
     * child view.
     */
    private val recyclerView: RecyclerView = pageWrapper.recyclerView.apply {
        layoutManager = this@SectionPageView.layoutManager
        adapter = feedAdapter
        addItemDecoration(HeaderSpacingDecoration(LinearLayout.VERTICAL, headerHeight))
        addItemDecoration(feedAdapter.getItemDecoration())
        if (FeatureConfig.isEnabled()) {
            BaseRecyclerTouch(this@SectionPageView::isChildAdPlaceable).attach(this)
        }
        // Before the first layout, findLastVisibleItemPosition returns RecyclerView.NO_POSITION
        // (-1). So the starting index is read after one layout pass instead; the listener removes
        // itself, so it runs only once.
        if (!isLaidOut || isLayoutRequested) {
            addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    view.removeOnLayoutChangeListener(this)
                    // set current page index when laid out
                    if (currentItemIndex == -1)
                    // remember starting index here to use for ad-placement calculations
                        currentItemIndex = this@SectionPageView.layoutManager.findLastVisibleItemPosition()
                }
            })
        } else if (currentItemIndex == -1) {
            // remember starting index here to use for ad-placement calculations
            currentItemIndex = this@SectionPageView.layoutManager.findLastVisibleItemPosition()
        }
    }

    /**
     * Pull-to-refresh is disabled for local-only sections. The spinner starts at headerHeight and
     * ends at the carousel offset plus headerHeight, so it appears below the header.
     */
    private val swipeRefreshLayout: SwipeRefreshLayout = pageWrapper.swipeRefreshLayout.apply {
        if (section.isLocalOnly()) {
            isEnabled = false
        }
        setColorSchemeResources(AppResources.color.brand_red)
        setOnRefreshListener { refreshSection(section) }
        setProgressViewOffset(false, headerHeight, flipboardActivity.resources.getDimensionPixelSize(AppResources.dimen.home_carousel_pull_to_refresh_offset) + headerHeight)
    }

    /**
     * The base class reaches this page's layout manager, list, adapter and root view through these
     * overrides.
     */
    override fun getLayoutManagerOverride(): LinearLayoutManager {
        return layoutManager
    }

    override fun getRecyclerViewOverride(): RecyclerView {
        return recyclerView
    }

    override fun getSectionAdapterOverride(): SectionAdapter {
        return sectionAdapter
    }

    /**
     * Inserts a single FeedItem into the list, right after the position reported by the layout manager.
     */
    private fun tryInsertSimilarArticle(feedItem: FeedItem) {
        // Items that cannot be converted are ignored. If the last visible position is 4, the item
        // goes in at 5, just below what is on screen. Before layout the lookup returns -1, which
        // gives index 0, and nothing is inserted.
        feedItem.toValidItem()?.let { adapterItem ->
            val index = 1 + layoutManager.findLastVisibleItemPosition()
            if (index > 0) {
                logger.info("Inserting item at $index.")
                feedAdapter.insertItem(adapterItem, index)
            }
        }
    }

    /**
     * Rebuilds the adapter's items so that muted sources take effect.
     */
    private fun notifyMutedSourcesChanged() {
        feedAdapter.refreshItems()
    }

    override fun getRootViewOverride(): View {
        return rootView
    }

    /**
     * pageWrapper is initialized before any listener is attached. Every subscription is added to
     * subscriptions, and most are bound to a view so they follow its lifecycle.
     */
    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        pageWrapper.initialize()
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Acts only when scrolling stops on the active page. It caches the items near the
            // current position and stores the first visible item's id under this section, or null
            // when none is visible. Holders that implement ScrollIdleListener are told only when
            // an item was found.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Remember the first visible item so the position can be restored when the page is recreated.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && isActive) {
                    saveItemsToCache(feedAdapter.getItemsNear(5))
                    val firstVisibleItem = feedAdapter.getFirstVisibleItem()
                    model.getSavedPositions()[section] = firstVisibleItem?.getId()
                    if (firstVisibleItem != null) {
                        if (logger.isEnabled()) {
                            Log.d(
                                    if (logger === Log2.main) Log2.getTag() else Log2.getTag() + ": " + logger.getName(),
                                    "[${section.getTitle()}] save position at item: ${firstVisibleItem.getId()} - ${(firstVisibleItem.getItem() as FeedItem).title}"
                            )
                        }
                        for (holder in recyclerView.getViewHolders()) {
                            if (holder is ScrollIdleListener) {
                                holder.onScrollIdle()
                            }
                        }
                    }
                }
            }

            // Reacts only to downward scrolls that reveal a position past currentItemIndex. Ads
            // are placed in the window from currentItemIndex to lastIndex, and the returned map
            // keys them by position.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    val lastIndex = layoutManager.findLastVisibleItemPosition()
                    if (lastIndex > currentItemIndex) {
                        val newlyPlacedAds = adManager.placeAds(currentItemIndex, false, lastIndex, true)
                        for (adHolder in newlyPlacedAds.values) {
                            val ad = adHolder.ad
                            // Each placed ad notifies the section's tracker, when the model has
                            // one.
                            model.getSectionAdapters()[section]?.onAdPlaced()
                            // Ads without content are reported as skipped.
                            if (ad.ad_type == "no-ad") {
                                adManager.trackImpression(adHolder.ad, adHolder.ad.impression_tracking_urls, FLAdManager.ImpressionType.SKIPPED)
                            }
                            // first throws if no adapter item holds this holder. The index counts
                            // only package, ad and carousel items, so it can differ from the
                            // adapter position.
                            val adItem = findAdItem(adHolder)
                            val adItemIndex = getAdItemIndex(adItem)
                            val drift = adItem.getDrift()
                            ad.placementIndex = adItemIndex
                            ad.sectionId = section.getSectionId()
                            UsageEvents.trackAdPlacement(section, adItemIndex, adHolder.ad.position - 1, drift, adHolder.ad)
                            if (logger.isEnabled()) {
                                Log.d(
                                        if (logger === Log2.main) Log2.getTag() else Log2.getTag() + ": " + logger.getName(),
                                        "Ad placement usage event: Ad ${ad.position - 1} at index $adItemIndex, minPagesBeforeShown: ${ad.min_items_before_shown}, drift: $drift"
                                )
                            }
                        }

                        // recalculate page count since last shown ad
                        val lastAdIndex: Int = newlyPlacedAds.keys.lastOrNull() ?: -1
                        // A newly placed ad restarts the count of pages seen since the last ad.
                        if (lastAdIndex > -1) {
                            visiblePageCount = 0
                        }
                        // The window runs from after the later of the new ad and the previous
                        // index, up to and including lastIndex. For example, a previous index of
                        // 3, an ad at 5 and a lastIndex of 7 give a start of 6 before it is capped
                        // at lastIndex.
                        val scrolledItems = feedAdapter.getItems().subList((max(lastAdIndex, currentItemIndex) + 1).coerceAtMost(lastIndex), lastIndex + 1)
                        // If the ad sits at lastIndex, say 7, the start of 8 is capped to 7, so
                        // the sublist holds one item and is still counted.
                        visiblePageCount += pageCount(scrolledItems)

                        // Advanced before loadAds, so the next fetch starts from the newly reached
                        // position.
                        currentItemIndex = lastIndex
                        loadAds()
                    }
                }
            }
        })

        // On each return to the foreground, a pending view is reported to the section's tracker.
        // Ads expired up to currentItemIndex are then removed from the adapter.
        subscriptions += ViewBinder.bind(
                AppStateMonitor.events()
                        .filter { it is AppStateMonitor.Event.Foreground }
                        .doOnNext {
                            val tracker = model.getSectionAdapters()[section]
                            if (tracker != null && tracker.hasPendingView()) {
                                model.getSectionAdapters()[section]?.trackView(section, navFrom)
                            }
                            val expiredAds = adManager.expireAds(currentItemIndex)
                            feedAdapter.removeExpiredAds(expiredAds)
                        },
                recyclerView
        ).subscribe()

        // Replaced or removed user items are mirrored in the adapter; every other user event is
        // ignored.
        subscriptions += ViewBinder.bind(
                RxUtil.mainThread(FlipboardApp.instance.currentUser().eventBus.events())
                        .doOnNext {
                            when (it) {
                                is User.ItemReplaced -> feedAdapter.replaceItem(it.oldItem, it.newItem)
                                is User.ItemRemoved -> feedAdapter.removeItem(it.item)
                                else -> {}
                            }
                        },
                getRootViewOverride()
        ).subscribeWith(SimpleObserver())

        // The lambda's local section is the parent when there is one, otherwise this page's
        // section. The follow state is updated only when the event concerns that section's id.
        subscriptions += ViewBinder.bind(
                RxUtil.mainThread(
                        User.observeEvents()
                                .filter { it is FollowingChangedEvent }
                                .map { it as FollowingChangedEvent }
                )
                        .doOnNext { followingChangedEvent ->
                            val section = parentSection ?: section
                            if (section.getSectionId() == followingChangedEvent.getSection().getSectionId()) {
                                actionBar?.updateFollowState(section)
                            }
                        },
                getRootViewOverride()
        ).subscribeWith(SimpleObserver())

        // A Clear event drops the saved position, so the next creation of this page reloads
        // instead of restoring. An error stops the spinner, shows a snackbar and reports the
        // throwable.
        subscriptions += ViewBinder.bind(
                RxUtil.mainThread(section.getEventBus().events())
                        .doOnNext {
                            if (it is Section.Event.Clear) {
                                model.getSavedPositions().remove(section)
                            }
                            handleSectionEvent(it)
                        }
                        .doOnError { throwable: Throwable ->
                            swipeRefreshLayout.isRefreshing = false
                            Snackbars.show(getRootViewOverride(), activity, AppResources.string.something_wrong_error_message, -1)
                            CrashReporter.report(throwable, "Error occurred during NGL feed processing")
                        },
                getRootViewOverride()
        ).subscribeWith(SimpleObserver())

        // With no saved position and a remote section, an update is started, and the spinner shows
        // whatever SectionUpdater.update returns. Otherwise the existing items are replayed
        // through handleSectionEvent, and on Loaded the list scrolls to the saved item at offset
        // 0.
        val restoreToItemId: String? = model.getSavedPositions()[section]
        if (restoreToItemId == null && !section.isLocalOnly()) {
            swipeRefreshLayout.isRefreshing = SectionUpdater.update(section, false, true)
        } else {
            if (logger.isEnabled()) {
                Log.d(
                        if (logger === Log2.main) Log2.getTag() else Log2.getTag() + ": " + logger.getName(),
                        "[${section.getTitle()}] try restore position at item: $restoreToItemId"
                )
            }
            subscriptions += ViewBinder.bind(
                    RxUtil.mainThread(section.observeItems())
                            .doOnNext { sectionEvent ->
                                handleSectionEvent(sectionEvent)
                                if (restoreToItemId != null && sectionEvent is Section.Event.Loaded) {
                                    val index = feedAdapter.indexOfItem(restoreToItemId)
                                    if (logger.isEnabled()) {
                                        Log.d(
                                                if (logger === Log2.main) Log2.getTag() else Log2.getTag() + ": " + logger.getName(),
                                                "[${section.getTitle()}] item found; restoring position to: $restoreToItemId"
                                        )
                                    }
                                    layoutManager.scrollToPositionWithOffset(index, 0)
                                }
                            },
                    getRootViewOverride()
            ).subscribeWith(SimpleObserver())
        }

        // Delivered on the main thread. It fetches ads only if loadAds previously deferred because
        // consent was pending.
        subscriptions += RxUtil.backgroundToMain(ConsentManager.getConsentReady().events()).doOnNext {
            if (adsWaitingForConsent) {
                val adLog = FLAdManager.log
                if (adLog.isEnabled()) {
                    Log.d(
                            if (adLog === Log2.main) Log2.getTag() else Log2.getTag() + ": " + adLog.getName(),
                            "[${section.getTitle()}] consent ready is called, fetch an Ad"
                    )
                }
                adsWaitingForConsent = false
                loadAds()
            }
        }.doOnError { throwable: Throwable -> CrashReporter.report(throwable, null) }.subscribe()

        // The home-screen ad is requested only for carousel pages, and showHomeScreenAd receives
        // it.
        if (isInHomeCarousel) {
            subscriptions += adManager.fetchHomeScreenAd(::showHomeScreenAd)
        }
    }

    /** Shows the home-screen ad [item], at most a third of the page high, seen while the page is. */
    private fun showHomeScreenAd(item: FeedItem) {
        // Height is capped at pageHeight / 3; a 1800 px page gives at most 600 px. The ad is added
        // to the bottom of pageWrapper over the list and starts with the page's current active
        // state.
        homeScreenAd = SponsoredMraidAdView(activity, pageHeight / 3).also {
            it.adManager = adManager
            it.setAd(item)
            pageWrapper.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
            it.onVisibilityChanged(isActive)
        }
    }

    /**
     * Ads are expired with the last known index before the manager is destroyed, and both happen
     * before the base class tears down.
     */
    override fun onDestroy() {
        adManager.expireAds(currentItemIndex)
        adManager.destroy()
        super.onDestroy()
    }

    /**
     * Applies one section event to the adapter, spinner, ads and action bar.
     */
    private fun handleSectionEvent(event: Section.Event) {
        when (event) {
            is Section.Event.Empty -> Unit
            is Section.Event.Clear -> {
                // Even a partial Clear marks the section as loaded, so later ItemLoaded events add
                // items directly.
                sectionLoaded = true
                if (!event.isPartial()) {
                    // A full clear empties the adapter and resets the ad state. Ads are expired
                    // with the old index before currentItemIndex returns to -1.
                    feedAdapter.clear()

                    adManager.expireAds(currentItemIndex)

                    currentItemIndex = -1
                    visiblePageCount = 0

                    pageWrapper.floatingViewCoordinator.reset()

                    adManager.reset()
                }
            }
            is Section.Event.Refreshed -> {
                // Magazine info is refreshed before the action bar is rebound, so the bar shows
                // the updated section.
                if (section.isMagazine()) {
                    section.updateMagazineInfo()
                }
                actionBar?.bind(section, parentSection, subsections, showReadMoreOnFlipboardButton)
            }
            is Section.Event.ItemLoaded -> {
                // Before the first Clear, items are not added one by one; the spinner is shown,
                // and Loaded adds them all later.
                if (sectionLoaded) {
                    event.getItem().toValidItem()?.also {
                        feedAdapter.addItem(it)
                    }
                } else {
                    swipeRefreshLayout.isRefreshing = true
                }
            }
            is Section.Event.Loaded -> {
                swipeRefreshLayout.isRefreshing = false
                // Adds every item of the section when none were added one by one earlier.
                if (!sectionLoaded) {
                    // Catch up on anything missed up to this point
                    section.getItems().forEach { it.toValidItem()?.also(feedAdapter::addItem) }
                }

                val preselectedItem = section.getItems().firstOrNull()?.toValidItem()
                // A preselected first item is opened once per model, with no transition animation.
                // If it is the only item of a single-item section, the activity finishes, so the
                // item replaces this page.
                if (preselectedItem != null && (preselectedItem.getItem() as FeedItem).preselected && !model.isPreselectedItemOpened()) {
                    model.setPreselectedItemOpened(true)
                    FlipLauncher.openItem(preselectedItem, section, activity = activity, highlightFirstItem = true, transitionView = null, navFrom = model.getNavFrom())
                    activity.overridePendingTransition(0, 0)
                    if (section.getItems().size == 1 && section.isSingleItemSection()) {
                        activity.finish()
                    }
                }

                if (section.isEndOfFeed()) {
                    feedAdapter.showFooter()
                }

                // The tracker receives items only while the page is active; the cache is always
                // updated.
                if (isActive) {
                    updateFeedItems(feedAdapter.getCurrentItems())
                }
                saveItemsToCache(feedAdapter.getItemsNear(5))
            }
            is Section.Event.Failed -> {
                swipeRefreshLayout.isRefreshing = false
            }
            is Section.Event.Flipped -> {
                // A flipped item is passed on with the section's source and section ids.
                FlipEventHandler.onItemFlipped(activity, section.getSourceId(), section.getSectionId(), event.getItem(), isInHomeCarousel)
            }
        }
    }

    /**
     * On activation, the current items go to the tracker and the cache, just as after a load.
     */
    override fun onPageActivated() {
        super.onPageActivated()
        updateFeedItems(feedAdapter.getCurrentItems())
        saveItemsToCache(feedAdapter.getItemsNear(5))
    }

    override fun getFeedItems(): List<FeedItem> {
        return toFeedItems(feedAdapter.getCurrentItems())
    }

    /**
     * Both push the given items to the section's tracker and do nothing when the model has none.
     */
    override fun refreshAdapterItemsOverride() {
        model.getSectionAdapters()[section]?.setItems(feedAdapter.getCurrentItems(), section, model.getNavFrom())
    }

    private fun updateFeedItems(items: List<BaseListItem>) {
        model.getSectionAdapters()[section]?.setItems(items, section, model.getNavFrom())
    }

    /**
     * Rebuilt on every call by scanning the adapter, keyed by adapter position and so in ascending
     * order. For example, items [article, ad, article, ad] give keys 1 and 3.
     */
    private fun getPlacedAds(): TreeMap<Int, FLAdManager.AdHolder> {
        val placedAds = TreeMap<Int, FLAdManager.AdHolder>()
        feedAdapter.getItems().forEachIndexed { index, item ->
            val adHolder = (item as? BaseAdItem<*>)?.getAdHolder()
            if (adHolder != null) {
                placedAds[index] = adHolder
            }
        }
        return placedAds
    }

    override fun onActiveChanged(active: Boolean, fromActivityLifecycle: Boolean) {
        super.onActiveChanged(active, fromActivityLifecycle)

        // The reflip handler follows the page's active state.
        navigationHelper.getReflipHandler()?.setActive(active)
        // So does the home-screen ad, which pauses as the page leaves, as do the feed's MRAID cards.
        homeScreenAd?.onVisibilityChanged(active)
        // On deactivation, the home-screen ad and every MRAID card currently attached to the list
        // are paused.
        if (!active) {
            homeScreenAd?.pauseMraidView()
            recyclerView.children.filterIsInstance<MraidAdItemView>().forEach { it.pauseMraid() }
        }
    }

    /**
     * Requests ads for the visible area, or waits until the consent status is known.
     */
    private fun loadAds() {
        // Before layout the list has no size, so there is nothing to size a request by.
        val width = recyclerView.width
        val height = recyclerView.height
        if (width <= 0 || height <= 0) {
            // Nothing to request until the list has a size
            return
        }
        // Records the deferral so the consent-ready subscription can retry later.
        if (ConsentManager.isWaitingForConsent()) {
            val adLog = FLAdManager.log
            if (adLog.isEnabled()) {
                Log.d(
                        if (adLog === Log2.main) Log2.getTag() else Log2.getTag() + ": " + adLog.getName(),
                        "[${section.getTitle()}] Waiting for consent status to fetch ads"
                )
            }
            adsWaitingForConsent = true
            return
        }
        // Page size is sent in dp, with the adapter header subtracted from the height. For
        // example, a 1920 px list with a 120 px header is sized as 1800 px, then converted.
        // startPageIndex and visiblePageCount come from the scroll tracking in onScrolled.
        adManager.fetchAds(
                section = section,
                sectionId = section.getSectionId(),
                pageWidthDp = AndroidUtil.pxToDp(width, activity),
                pageHeightDp = AndroidUtil.pxToDp(height - feedAdapter.getHeaderHeight(), activity),
                startPageIndex = currentItemIndex,
                visiblePageCount = visiblePageCount,
                isLandscape = activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE,
                floatingViewCoordinator = pageWrapper.floatingViewCoordinator,
                getNeighboringUrls = ::getNeighboringUrls,
                getBrandSafetyKeys = ::getBrandSafetyTargetingKeys,
        )
    }

    private fun tryToPlaceAd(adHolder: FLAdManager.AdHolder) {
        // The adapter decides where the ad fits, and the lambda then reports the placement back to
        // adManager.
        feedAdapter.placeAd(adHolder, pageContext, currentItemIndex, pageWrapper.floatingViewCoordinator) {
            adManager.onAdPlaced(adHolder, section, pageWrapper.floatingViewCoordinator)
        }
    }

    /**
     * Identifies the adapter item that contains [adHolder].
     *
     * This should always succeed, because the adapter items are the source for [adHolder].
     */
    private fun findAdItem(adHolder: FLAdManager.AdHolder): BaseAdItem<*> = feedAdapter.getItems().filterIsInstance<BaseAdItem<*>>().first {
        // Matches by equality and returns the first adapter item whose holder is equal.
        it.getAdHolder() == adHolder
    }

    private fun getBrandSafetyTargetingKeys(): BrandSafetyTargetingKeys {
        // Both lookups are centred on currentItemIndex, the last position reached.
        return feedAdapter.getBrandSafetyKeys(currentItemIndex)
    }

    private fun getNeighboringUrls(): List<String> {
        return feedAdapter.getNeighboringUrls(currentItemIndex)
    }

    /**
     * Position of [adItem] among the package, ad and carousel items provided to the adapter.
     */
    private fun getAdItemIndex(adItem: BaseAdItem<*>): Int = feedAdapter.getItems()
            .filter { it is PackageItem || it is BaseAdItem<*> || it is CarouselItem }
            .indexOf(adItem)

    private fun isChildAdPlaceable(child: View): Boolean {
        // Only children whose view type is a full-page type count as placeable.
        return ItemType.isFullPageType(layoutManager.getItemViewType(child))
    }

    /**
     * Stores the feed items of [items] in the app's item cache.
     */
    private fun saveItemsToCache(items: List<BaseListItem>) {
        // Converts the list items to feed items, maps them, and adds them to the app-wide item
        // cache.
        val itemsWithId = toFeedItems(items)
        val itemMap = SharedItemMapper.toItemMap(itemsWithId, false, section.shouldShowMagazineName())
        FlipboardApp.instance.getItemCache().addAll(itemMap)
    }

    companion object {
        private val logger = Log2.getLogger("curated package")

        /**
         * Briefing Plus builds launch Flipboard, then finish with a pop animation. Other builds
         * start the activity's main intent.
         */
        private fun returnToFlipboard(actionBar: CustomFeedAction) {
            if (FlipboardApp.instance.isBriefingPlus()) {
                val context = actionBar.context
                FlipboardLauncher.launch(context, "single_item_back", "briefing_plus_read_more_on_flipboard")
                actionBar.flipboardActivity.overridePendingTransition(AppResources.anim.stack_pop, AppResources.anim.slide_out_to_end)
                actionBar.flipboardActivity.finish()
            } else {
                val intent = actionBar.flipboardActivity.createMainIntent("single_item_back")
                actionBar.flipboardActivity.startMainIntent(intent)
            }
        }

        private fun onBackClicked(model: SectionModel, actionBar: CustomFeedAction, view: View) {
            // Arriving from a push notification leads back into the main app instead of just
            // finishing.
            if (model.getNavFrom() == "push_notification") {
                returnToFlipboard(actionBar)
            } else {
                actionBar.flipboardActivity.finish()
            }
        }

        private fun onFlipboardClicked(actionBar: CustomFeedAction, view: View) {
            returnToFlipboard(actionBar)
        }

        private fun onSectionTitleClicked(page: SectionPageView, actionBar: CustomFeedAction, section: Section, view: View) {
            // With a parent section, the dialog also receives the sibling subsections and the
            // selection callback.
            if (page.parentSection != null) {
                SubsectionsDialog(actionBar.flipboardActivity, section, page.parentSection, page.subsections, page.onUserSelectedSubsection).show()
            } else {
                SubsectionsDialog(actionBar.flipboardActivity, section).show()
            }
        }

        private fun onShareClicked(page: SectionPageView, view: View) {
            // Share and flip are delegated to navigationHelper with the nav-bar origin.
            page.navigationHelper.share("layout_nav_bar")
        }

        private fun onFlipClicked(page: SectionPageView, view: View) {
            page.navigationHelper.flip("layout_nav_bar")
        }

        private fun onFlipComposeClicked(section: Section, actionBar: CustomFeedAction, view: View) {
            // A usage event is submitted before the flip composer opens.
            UsageEvents.createSectionEvent(section, null, "flip_compose").submit()
            val intent = ItemFlipPresenter.createSectionIntent(actionBar.context, section, "layout_nav_bar")
            actionBar.context.startActivity(intent)
        }

        private fun onPersonalizeClicked(page: SectionPageView, section: Section, actionBar: CustomFeedAction, view: View) {
            // Personalization targets the parent section when there is one.
            val targetSection = page.parentSection ?: section
            BoardPersonalizer.show(actionBar.flipboardActivity, targetSection, UsageEvent.MethodEventData.personalize, "layout_nav_bar") { changed ->
                PersonalizeResultHandler.onPersonalized(actionBar.flipboardActivity, targetSection, "layout_nav_bar", changed)
            }
        }

        private fun showOverflowMenu(actionBar: CustomFeedAction, section: Section, page: SectionPageView, view: View) {
            // Entries appear in the order they are added, and "back to top" is always first.
            val sheet = ActionSheetBuilder(actionBar.flipboardActivity, view)
            sheet.addItem(AppResources.string.back_to_top) { page.scrollToTop(false) }
            if (!section.isFlippingRestricted()) {
                sheet.addItem(AppResources.string.action_sheet_flip_item_into_magazine) {
                    SectionActionLauncher.flipInto(
                            SectionActionContext(actionBar.flipboardActivity, section, "layout"),
                            FlipTarget.SectionFlip(section)
                    )
                }
            }
            if (section.isShareableFeed() || section.isProfile() || section.isShareableLink()) {
                sheet.addItem(AppResources.string.share_button) {
                    SectionActionLauncher.share(
                            SectionActionContext(actionBar.flipboardActivity, section, "layout_nav_bar"),
                            ShareSheet.SectionShare(section)
                    )
                }
            }
            // Ownership is computed once and gates both the magazine entries and the contributor
            // entry.
            val isOwner = section.isOwnedBy(FlipboardApp.instance.currentUser())
            if (section.isMagazine() && isOwner) {
                sheet.addItem(AppResources.string.invite_button_title) {
                    // The magazine is looked up by remote id; if it is not found, the invite does
                    // nothing.
                    val magazine = FlipboardApp.instance.currentUser().getMagazines().firstOrNull { it.remoteid == section.getSectionId() }
                    if (magazine != null) {
                        MagazineActions.inviteContributors(magazine, actionBar.flipboardActivity, null, "section_item")
                    }
                }
                sheet.addItem(AppResources.string.edit_magazine_title) {
                    MagazineActions.editMagazine(actionBar.flipboardActivity, section, true, UsageEvent.MethodEventData.overflow_menu, "layout")
                }
            }
            // A board the user made opens in the custom feed editor.
            if (SectionIo.boards.contains(section.getSectionId())) {
                sheet.addItem(AppResources.string.edit_custom_feed) { CustomFeedPresenter.startEditing(actionBar.context, section, "layout") }
            }
            // Entries for muting, blocking and flagging appear only on sections that are not the
            // user's own.
            if (!section.isMine()) {
                if (section.isProfile()) {
                    val profileSectionLink = section.getMetadata().getProfileSectionLink()
                    if (profileSectionLink != null) {
                        sheet.addItem(AppResources.string.show_less_mute_user) {
                            UserActions.muteUser(actionBar.flipboardActivity, profileSectionLink)
                        }
                    }
                    // The label reads unblock or block according to the current state and includes
                    // the section title.
                    if (section.getUserId() != null) {
                        val blockText = actionBar.context.getString(
                                if (section.isBlocked()) AppResources.string.unblock_user_with_name else AppResources.string.block_user_with_name,
                                section.getTitle()
                        )
                        sheet.addTextItem(blockText) { UserActions.toggleBlock(section, actionBar.flipboardActivity) }
                    }
                }
                if (section.canBeFlagged()) {
                    val userId = section.getUserId()
                    if (userId != null) {
                        sheet.addItem(AppResources.string.flag_inappropriate) {
                            UserActions.Flagging.flag(actionBar.flipboardActivity, userId, section.getMetadata().getAuthorUsername(), section)
                        }
                    }
                }
            }
            // Offered to contributors who do not own the section.
            if (!isOwner && FlipboardApp.instance.currentUser().isContributor(section)) {
                sheet.addItem(AppResources.string.action_sheet_remove_self_from_contributors) {
                    SectionContributors.removeSelf(actionBar.flipboardActivity, section)
                }
            }
            sheet.show()
        }

        /**
         * Fades the title over the first 50 px of offset: 0 gives alpha 1, 25 gives 0.5, and
         * anything above 50 hides it.
         */
        private fun updateTitleAlpha(page: SectionPageView, offset: Int) {
            val value = offset.toFloat()
            val sectionTitleView = page.actionBar!!.sectionTitleView
            if (value <= 50.0f) {
                sectionTitleView.alpha = (50.0f - value) / 50.0f
                sectionTitleView.visibility = View.VISIBLE
            } else {
                sectionTitleView.alpha = 0.0f
                sectionTitleView.visibility = View.INVISIBLE
            }
        }

        /**
         * The spinner is not set here; the swipe layout is already showing it when this runs.
         */
        private fun refreshSection(section: Section) {
            SectionUpdater.update(section, false, true)
        }
    }
}
