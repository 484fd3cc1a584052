/*
 * Builds the home carousel screen and keeps it in step with the user's sections. It inflates the
 * layout, attaches a HomeCarouselAdapter to the ViewPager, restores a recent saved page, and
 * reloads sections from SectionIo when sections or the account change. Board creation runs in one
 * of three ways: a login prompt for anonymous users, magazine creation whose result comes back
 * through onActivityResult, or an API call followed by adding the board to home. Creation records
 * the new board in pendingSection, and the next SectionsChanged reload consumes it to scroll
 * there. A login stores pendingAction, which the host runs through runPendingAction.
 * isCarouselVisible stays false until the first load and holds back page tracking and the tooltip.
 */
package flipboard.gui


import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View

import androidx.viewpager.widget.ViewPager

import common.AccountEvents
import io.reactivex.rxjava3.core.Observable
import toolbox.RxUtils.clamp
import common.observeOnMain
import common.subscribeOnIo

import customfeed.CustomFeedPresenter

import dialogs.AlertDialogFragment
import dialogs.ProgressDialog

import experiments.CustomFeedExperiment

import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import magazine.CreateMagazineActivity
import flipboard.gui.board.PersonalizeSheet
import flipboard.gui.board.BoardsRecyclerView
import flipboard.gui.board.EditHomeDialog
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.HomeCarouselAdapter
import flipboard.gui.board.SlidingTitleLayout
import flipboard.gui.section.ItemActionMenu
import flipboard.io.SectionIo
import flipboard.model.FeedItem
import flipboard.model.TopicInfo
import flipboard.service.AlreadyExistsException
import flipboard.service.ConfigProvider
import flipboard.service.FlipboardApp
import flipboard.service.Section
import flipboard.service.SectionSyncTask
import flipboard.service.TaskQueue
import flipboard.toolbox.usage.UsageEvent

import helpers.ClientAlreadyExistsDialogFragment
import usage.SectionUsageTracker

import login.LoginResult

import subscribers.SilentObserver as Subscriber
import rxutil.bindTo

import theme.ThemeUtils

import timeutil.TimeUtil

import usage.LoginUsageTracker

import util.AccountHelper
import app.ads.TooltipPreferences
import personalize.PersonalizeHelper
import app.ads.UserCommsHelper

/**
 * Hosts the home carousel of section pages.
 */
class HomeCarouselController(
        private val activity: FlipboardActivity,
        model: HomeCarouselActivity.HomeCarouselModel,
        savedInstanceState: Bundle?
) : ScrollPositionHost {
    /**
     * Remote id of a section just added to home, plus whether the personalize sheet should open
     * once the pager has scrolled to it.
     */
    data class NewlyAddedSection(val remoteId: String, val canPersonalize: Boolean)

    /**
     * Inflated without a parent; getView hands this same view to the host, which attaches it.
     */
    @SuppressLint("InflateParams")
    private val rootView: View = LayoutInflater.from(activity).inflate(R.layout.home_carousel, null)
    private val viewPager: HomeCarouselViewPager = rootView.findViewById(R.id.home_carousel_viewpager)
    private val headerWrapper: View = rootView.findViewById(R.id.home_carousel_header_wrapper)
    private val titleSlider: SlidingTitleLayout = rootView.findViewById(R.id.home_carousel_title_slider)
    private val editHomeButton: View = rootView.findViewById(R.id.home_carousel_header_edit_home)
    /**
     * Set just before a login for board creation; onLoginResult clears it if login fails, and
     * runPendingAction runs and clears it.
     */
    private var pendingAction: (() -> Unit)? = null
    /**
     * Written by onActivityResult and onBoardCreated, then read and cleared by applyPendingSection
     * after the next SectionsChanged reload.
     */
    private var pendingSection: NewlyAddedSection? = null
    /**
     * Set by UserCreated so that the following UserChanged also refreshes the current page's
     * presenter.
     */
    private var isBoardPending = false
    private val contentView = rootView
    /**
     * False until the first successful loadSections; until then page changes don't update the
     * model and tooltip requests are deferred.
     */
    private var isCarouselVisible = false
    /**
     * Makes onStart and onStop toggle adapter activity once per enter and exit, even if the host
     * calls either one repeatedly.
     */
    private var isEntered = false
    /**
     * Remembers a tooltip request made before the carousel was visible, so the SectionsChanged
     * handler can retry it.
     */
    private var isTooltipPending = false

    private val carouselAdapter: HomeCarouselAdapter

    init {
        // Yields Pair(section id, Pair(page, presenter bundle)), and both parts stay null unless
        // the state is younger than maxStateRestoreAgeSeconds. Example: with a 600 s limit, state
        // saved 700000 ms ago is discarded and the model decides the first page. A missing
        // timestamp reads as 0, so the age becomes the time since boot.
        val savedState = run {
            var savedSectionId: String? = null
            val adapterSavedState = if (savedInstanceState != null) {
                val savedAge = SystemClock.elapsedRealtime() - savedInstanceState.getLong("saved_section_id_timestamp")
                if (savedAge < TimeUtil.secondsToMillis(ConfigProvider.getConfig().maxStateRestoreAgeSeconds)) {
                    savedSectionId = savedInstanceState.getString("saved_section_id")
                    val presenterSavedState = savedInstanceState.getBundle("section_presenter")
                    if (presenterSavedState != null) {
                        // The presenter part exists only when saveState wrote a bundle, which it
                        // does only for a presenter that has left its initial state.
                        Pair(savedInstanceState.getInt("section_presenter_page"), presenterSavedState)
                    } else null
                } else null
            } else null
            Pair(savedSectionId, adapterSavedState)
        }

        // tracks which of header and pager was last brought to the front
        var headerInFront = true
        // The adapter reports back through three callbacks: the scroll fraction fades the edit
        // button, a chosen topic starts createBoard, and a flag orders the header and pager.
        // bringToFront is called only when the requested order differs from headerInFront.
        carouselAdapter = HomeCarouselAdapter(activity, model, viewPager, titleSlider,
                ::onScrollPositionChanged,
                { topicInfo ->
                    createBoard(topicInfo)
                },
                { pagerInFront ->
                    if (!pagerInFront && !headerInFront) {
                        headerWrapper.bringToFront()
                        headerInFront = true
                    } else if (pagerInFront && headerInFront) {
                        viewPager.bringToFront()
                        headerInFront = false
                    }
                }
        )
        // Receives the restored page and bundle, or null, before the pager is given the adapter.
        carouselAdapter.restorePresenterState(savedState.second)
        viewPager.adapter = carouselAdapter
        // The gap between pages is painted with the theme's default background colour.
        viewPager.pageMargin = activity.resources.getDimensionPixelOffset(R.dimen.item_space)
        viewPager.setPageMarginDrawable(ColorDrawable(ThemeUtils.getColor(activity, R.attr.backgroundDefault)))

        editHomeButton.setOnClickListener {
            val usageEvent = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
            usageEvent.set(UsageEvent.CommonEventData.type, "edit_home")
            usageEvent.submit()
            EditHomeDialog(activity, UsageEvent.MethodEventData.home_carousel).show()
        }

        // Posted so the first section is chosen on a later main-thread pass rather than inside
        // this constructor.
        rootView.post {
            openInitialSection(model, savedState.first)
        }

        // Feed item events are observed for the lifetime of the activity, anchored to the root
        // view.
        ItemActionMenu.observeFeedEvents(activity, rootView)

        // reload sections on section events, then apply any pending section
        SectionIo.eventBus.events().bindTo(activity).subscribe { event ->
            if (event is SectionIo.Event.SectionsChanged) {
                // The callback runs after setSections, so a pending section's index is already
                // present in the adapter; a tooltip deferred while the carousel was invisible is
                // also retried here.
                refreshSections {
                    applyPendingSection()
                    if (isTooltipPending) {
                        maybeShowSearchTooltip()
                    }
                }
            }
        }

        // refresh at most once every 15 minutes
        val currentTime = SystemClock.elapsedRealtime()
        // lastRefreshElapsedTime is a companion field, so all controllers share the throttle of
        // 900000 ms (15 × 60 × 1000). While it is still 0, a refresh happens only once
        // elapsedRealtime passes 15 minutes, and only if the user's sections have loaded.
        if (currentTime - lastRefreshElapsedTime > 15 * 60 * 1000 && FlipboardApp.getInstance().currentUser().hasLoadedSections()) {
            SectionIo.boards.refresh()
            lastRefreshElapsedTime = currentTime
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Starts at 0, so the first selection of another page deactivates the presenter at
            // page 0.
            private var lastPosition: Int = 0

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageSelected(position: Int) {
                // Reselecting the same position does nothing, so presenters are not toggled twice.
                if (lastPosition != position) {
                    // deactivate previous page
                    carouselAdapter.getPresenter(lastPosition)?.setActive(false, false)
                    // activate current page
                    carouselAdapter.getPresenter(position)?.setActive(activity.isForeground(), false)
                    lastPosition = position

                    if (position == carouselAdapter.getCreateBoardPosition()) {
                        // refresh topics when navigating to board creation page
                        carouselAdapter.getCreateBoardPage()?.refreshTopics()
                    }

                    // Until the first load finishes, page changes come from restoring or setup and
                    // are not written to the model.
                    if (isCarouselVisible) {
                        if (position == carouselAdapter.getCreateBoardPosition()) {
                            // If we are navigating to board creation page, do not track board id
                            model.setPageType("create_board")
                            model.setSectionId(null)
                        } else {
                            model.setPageType("section")
                            model.setSectionId(
                                    if (position == 0) {
                                        // the first page has no board id to track
                                        null
                                    } else {
                                        carouselAdapter.getSection(position)?.getRemoteId()
                                    }
                            )
                        }
                    }

                    // Receives the title slider's current selection, not the pager position.
                    UserCommsHelper.onPageSelected(activity, titleSlider.currentSelected)
                }
            }
        })

        // listen for account changes and reset the carousel
        AccountEvents.events()
                .filter { it.getActivity() === activity }
                .doOnNext { event ->
                    when (event) {
                        is AccountEvents.Event.UserChanged -> {
                            // After the reset, refreshSections with no id returns to the
                            // create-board page or the previous section when it still exists.
                            carouselAdapter.reset()
                            refreshSections()
                            if (isBoardPending) {
                                // Only a user change that follows UserCreated forces the current
                                // presenter to refresh.
                                carouselAdapter.getPresenter(carouselAdapter.getCurrentPosition())?.refresh()
                                isBoardPending = false
                            }
                        }
                        is AccountEvents.Event.UserCreated -> {
                            isBoardPending = true
                        }
                    }
                }
                .bindTo(activity)
                .subscribe()
    }

    fun getCarouselAdapter(): HomeCarouselAdapter = carouselAdapter

    fun getFeedItems(): List<FeedItem> = carouselAdapter.getFeedItems()

    /**
     * Both getters read the pager's current item; getCurrentSection returns null where the adapter
     * has no Section for that page.
     */
    fun getCurrentSectionId(): String = carouselAdapter.getSectionId(viewPager.getCurrentItem())

    fun getCurrentSection(): Section? = carouselAdapter.getSection(viewPager.getCurrentItem())

    /**
     * @return true if event handled
     */
    fun onBackPressed(): Boolean {
        // Back first resets the current presenter, then returns to page 0, and only then reports
        // the event as unhandled.
        val presenter = carouselAdapter.getPresenter(carouselAdapter.getCurrentPosition())
        return if (presenter != null && !presenter.isInInitialState()) {
            presenter.resetToInitialState()
            true
        } else if (viewPager.getCurrentItem() != 0) {
            // see if we can go back to the first section
            viewPager.setCurrentItem(0)
            true
        } else false
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 1338 is the request code passed to CreateMagazineActivity in createBoard. A
        // missing magazine_id throws.
        if (requestCode == 1338 && resultCode == Activity.RESULT_OK && data != null) {
            val magazineId = requireNotNull(data.getStringExtra("magazine_id")) { "Required value was null." }
            val addToHome = data.getBooleanExtra("add_to_home", false)
            val magazineWasGroup = data.getBooleanExtra("magazine_was_group", false)
            if (addToHome) {
                // the carousel goes to the magazine's page once the sections come with it on home
                pendingSection = NewlyAddedSection(magazineId, false)
                val title = FlipboardApp.getInstance().currentUser().findMagazineByRemoteId(magazineId)?.title
                // The add runs on the IO scheduler and SilentObserver absorbs its result; the
                // carousel moves when SectionsChanged arrives.
                SectionIo.addToHome(Section(magazineId, "magazine", title, "flipboard"), "magazine_create").subscribeOnIo().subscribe(Subscriber())
            }
            if (magazineWasGroup) {
                // find the magazine by id and pass it on
                val magazine = FlipboardApp.getInstance().currentUser().getMagazines().find {
                    // The lookup runs after the add has started, so a magazine missing from the
                    // user's list is not tracked.
                    it.remoteid == magazineId
                }
                magazine?.let {
                    SectionUsageTracker.onMagazineCreated(it, activity, null, "magazine_create")
                }
            }
        }
    }

    fun runPendingAction() {
        // The action is cleared after running, so a second call does nothing.
        pendingAction?.invoke()
        pendingAction = null
    }

    fun saveState(outState: Bundle) {
        val currentSection = getCurrentSection()
        outState.putString("saved_section_id", currentSection?.getRemoteId())
        // elapsedRealtime is used here too, so init measures the age on the same clock.
        outState.putLong("saved_section_id_timestamp", SystemClock.elapsedRealtime())
        val position = carouselAdapter.getCurrentPosition()
        val presenter = carouselAdapter.getPresenter(position)
        if (presenter != null && !presenter.isInInitialState()) {
            outState.putBundle("section_presenter", presenter.saveState())
            outState.putInt("section_presenter_page", position)
        }
    }

    fun maybeShowSearchTooltip() {
        if (isCarouselVisible) {
            isTooltipPending = false
            // The tooltip points at the create-board page's title and is shown only to users with
            // no boards.
            if (SectionIo.boards.count() == 0) {
                // show a teaching tooltip for users who have 0 boards
                UserCommsHelper.showTooltip(activity, "search_more_topics_tooltip",
                        titleSlider.getTitleView(carouselAdapter.getCreateBoardPosition())) { markSearchTooltipShown() }
            }
        } else {
            // The SectionsChanged handler calls this method again once sections have loaded.
            isTooltipPending = true
        }
    }

    override fun onStart(targetSubTabId: String?, navFrom: String?) {
        if (!isEntered) {
            // Logs home_carousel_enter with navFrom as source; targetSubTabId is not used.
            isEntered = true
            // Entering carousel
            val usageLoggerExtras = Bundle().apply {
                putString("source", navFrom)
            }
            FlipboardApp.getInstance().analytics().logEvent("home_carousel_enter", usageLoggerExtras)
            carouselAdapter.setActive(true)
        }
    }

    override fun onStop() {
        if (isEntered) {
            // Exiting carousel
            isEntered = false
            // Pairs with onStart, so activity is switched off only after an enter.
            carouselAdapter.setActive(false)
        }
    }

    override fun getView(): View = contentView

    private fun applyPendingSection() {
        pendingSection?.let {
            val sectionId = it.remoteId
            val canPersonalize = it.canPersonalize
            pendingSection = null
            // Jumps to the create-board page without animation, then scrolls to the new section,
            // passing 1500 to scrollToPage.
            viewPager.setCurrentItem(carouselAdapter.getCreateBoardPosition(), false)
            viewPager.scrollToPage(carouselAdapter.indexOfSection(sectionId), 1500) {
                onPendingSectionScrolled(canPersonalize)
            }
        }
    }

    private fun onPendingSectionScrolled(isPersonalizingTopic: Boolean) {
        // Reads whatever page the scroll ended on rather than looking up the pending id again.
        val section = carouselAdapter.getSection(viewPager.getCurrentItem())
        if (isPersonalizingTopic && section != null) {
            // Flags the section as personalizing before the sheet opens; PersonalizeHelper
            // receives the sheet's result.
            section.setPersonalizing(true)
            PersonalizeSheet.show(
                    activity,
                    section,
                    UsageEvent.MethodEventData.cover,
                    "find_your_passion", R.string.done_button, R.string.not_now_button) { PersonalizeHelper.handleResult(activity, section, "find_your_passion", it) }
        } else if (section != null && section.isMagazine()) {
            // Magazines that aren't being personalized are re-synced with the network in the
            // background.
            FlipboardApp.getInstance().networkManager().updateSection(section).subscribeOnIo().subscribe(Subscriber())
        }
    }

    private fun onScrollPositionChanged(scrollPosition: Float) {
        // Example: 0.5 gives alpha 0.5; 0.9 clamps to 0.8, giving alpha 0.2, and since 0.9 ≥ 0.8
        // the button is also made invisible.
        editHomeButton.alpha = 1f - clamp(scrollPosition, 0f, .8f)
        editHomeButton.visibility = if (scrollPosition >= .8f) View.INVISIBLE else View.VISIBLE
    }

    // Decide which section to open in carousel: the explicitly requested section, the create board page,
    // the section restored from saved state, or cover stories
    private fun openInitialSection(model: HomeCarouselActivity.HomeCarouselModel, restoredSectionId: String?) {
        // An explicit section comes from the model; create_board moves the pager now and passes no
        // id; anything else uses the restored id or coverstories.
        val sectionId = when (model.getPageType()) {
            "section" -> model.getSectionId()
            "create_board" -> {
                viewPager.setCurrentItem(carouselAdapter.getCreateBoardPosition(), false)
                null
            }
            else -> restoredSectionId ?: "auth/flipboard/coverstories"
        }
        // Even with no id, the reload keeps the pager on the create-board page set just above.
        refreshSections(sectionId)
    }

    // Reloads the sections and moves to the requested section, or keeps the current page
    private fun refreshSections(sectionId: String? = null, onLoaded: (() -> Unit)? = null) {
        // Loads on the IO scheduler and handles the result on the main thread; errors are printed
        // and SilentObserver swallows them.
        SectionIo.loadSections().subscribeOnIo().observeOnMain().doOnNext { (sections) ->
            val wasOnCreateBoardPage = carouselAdapter.getCurrentPosition() == carouselAdapter.getCreateBoardPosition()
            val currentSection = carouselAdapter.getSection(carouselAdapter.getCurrentPosition())
            carouselAdapter.setSections(sections)
            isCarouselVisible = true
            if (sectionId != null) {
                val position = carouselAdapter.indexOfSection(sectionId)
                // The pager moves only when indexOfSection returns something other than -2.
                if (position != -2) {
                    viewPager.setCurrentItem(position, false)
                }
            } else if (wasOnCreateBoardPage) {
                viewPager.setCurrentItem(carouselAdapter.getCreateBoardPosition(), false)
            } else if (currentSection != null) {
                val position = carouselAdapter.indexOfSection(currentSection.getRemoteId(), false)
                // A section no longer inside the new list leaves the pager where setSections left
                // it.
                if (position >= 0 && position < sections.size) {
                    viewPager.setCurrentItem(position, false)
                }
            }
            // Runs only after a successful load; after an error the pending section and tooltip
            // stay pending.
            onLoaded?.invoke()
        }.doOnError { it.printStackTrace() }.subscribe(Subscriber())
    }

    // Creates a new board for the given topic and adds it to the home carousel
    private fun createBoard(topicInfo: TopicInfo) {
        // Anonymous users get a prompt instead; continuing starts a login that stores this request
        // for a retry.
        if (AccountHelper.isAnonymous()) {
            LoginUsageTracker.onPromptShown(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
            val dialog = PromptDialog.create(activity, R.string.create_account_prompt_title, R.string.create_account_prompt_smart_magazines)
            dialog.setPositiveButton(R.string.continue_button) { startLoginForBoard(topicInfo) }
            dialog.setNegativeButton(R.string.not_now_button)
            dialog.show()
            return
        }
        // Custom boards open either the custom feed flow or CreateMagazineActivity with request
        // code 1338, which onActivityResult handles.
        if (topicInfo is BoardsRecyclerView.CustomBoardInfo) {
            if (CustomFeedExperiment.isEnabled()) {
                CustomFeedPresenter.startNew(activity, "home_carousel")
            } else {
                activity.startActivityForResult(CreateMagazineActivity.createIntent(activity, true,
                        "home_carousel", topicInfo.remoteid), 1338)
            }
        } else {
            // The dialog is dismissed in doFinally, on both success and error.
            val progress = ProgressDialog()
            progress.setMessage(R.string.loading)
            progress.show(activity, "creating_board")
            // Topics create a board through the API from the first result and queue a sync; other
            // topics already name a board and become a Section directly.
            val observable = if (topicInfo.isTopic()) {
                FlipboardApp.getInstance().networkManager().api()
                        .createBoardFromTopic(topicInfo.title, topicInfo.remoteid, listOf(topicInfo.remoteid))
                        .map { Section(it.results.first()) }
                        .doOnNext { section ->
                            section.getMeta().rootTopic = topicInfo.remoteid
                            TaskQueue.enqueue(SectionSyncTask(FlipboardApp.getInstance().currentUser(), section.getRemoteId()))
                            SectionUsageTracker.trackBoardCreated("topical_board", 1, "home_carousel", section.getUsageTitle())
                        }
                        .doOnError { SectionUsageTracker.trackBoardCreated("topical_board", 0, "home_carousel") }
            } else {
                Observable.just(Section(topicInfo.remoteid, "board", topicInfo.title, topicInfo.service, null, false))
            }
            // For each created section it logs an exit event, follows the root topic if needed,
            // and then adds the section to home.
            observable.subscribeOnIo().flatMap { section ->
                UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general)
                        .set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
                        .set(UsageEvent.CommonEventData.success, 1)
                        .submit()

                val topic = section.getMeta().rootTopic
                // Only a root topic the user has as a section but doesn't follow is followed.
                val follow = topic?.let { FlipboardApp.getInstance().currentUser().findSection(it) }
                if (follow != null && !follow.isFollowing()) {
                    FlipboardApp.getInstance().currentUser().followSection(follow, true, true, "find_your_passion", null, null, null, null)
                }

                // onBoardCreated sets pendingSection only after the add to home succeeds.
                SectionIo.addToHome(section, "board_creation")
                        .doOnNext { onBoardCreated(section, topicInfo) }
                        .doOnError { SectionUsageTracker.trackSectionEvent(section, UsageEvent.EventDataType.add_to_home, null, "find_your_passion", 0) }
            }.observeOnMain()
                    .doFinally { progress.dismiss() }
                    .doOnError { error ->
                        when (error) {
                            is AlreadyExistsException -> {
                                // An existing board shows a dialog whose callback runs createBoard
                                // again with the same topic.
                                ClientAlreadyExistsDialogFragment.showDialog(activity, topicInfo.title) {
                                    createBoard(topicInfo)
                                }
                            }
                            else -> {
                                val dialog = AlertDialogFragment()
                                dialog.setTitle(R.string.compose_upload_failed_title)
                                dialog.setMessage(R.string.please_try_again_later)
                                dialog.show(activity, "error_creating_board")
                                error.printStackTrace()
                            }
                        }
                    }
                    .subscribe(Subscriber())
        }
    }

    private fun onBoardCreated(section: Section, topic: TopicInfo) {
        // The sheet opens only for real topics whose customizationType isn't "none".
        pendingSection = NewlyAddedSection(section.getRemoteId(), topic.isTopic() && topic.customizationType != "none")
        SectionUsageTracker.trackSectionEvent(section, UsageEvent.EventDataType.add_to_home, null, "find_your_passion", 1)
    }

    private fun startLoginForBoard(topicInfo: TopicInfo) {
        LoginUsageTracker.onPromptAccepted(
                UsageEvent.EventDataType.create_account,
                UsageEvent.MethodEventData.anonymous_user)
        // Stored until runPendingAction; login may move through other screens first.
        pendingAction = {
            createBoard(topicInfo)
        }
        // finishOnLogin is false, so the host activity stays open to run the pending action.
        AccountLoginActivity.startLogin(
                activity, "boards", finishOnLogin = false,
                requestCode = 1337) { loginResult ->
            onLoginResult(loginResult)
        }
    }

    private fun onLoginResult(loginResult: LoginResult) {
        // A failed or cancelled login drops the stored request, so a later runPendingAction does
        // nothing.
        if (!loginResult.isLoggedIn()) {
            pendingAction = null
        }
    }

    private fun markSearchTooltipShown() {
        TooltipPreferences.setShown("search_more_topics_tooltip", true)
    }

    companion object {
        /**
         * Shared by all controllers in the process and never reset, so leaving and recreating the
         * screen doesn't reset the 15-minute limit.
         */
        private var lastRefreshElapsedTime = 0L
    }
}
