/*
 * Shows server-defined user communications as bottom sheets, full-screen edu pages, dialogs,
 * tooltips, toasts or snackbars, and logs an enter and exit usage event around each one. Items are
 * cached in itemsById, which is filled from UserCommsStore by load, in bulk by fetchFromServer,
 * and one by one by fetchItem. Every public entry point goes through fetchAndShow and then
 * showUserComm, which picks the widget from the item's type and display style. A user action runs
 * handleAction and then the caller's callback. The object shares state across calls: shownIds with
 * markSeen posting to eventSubject, currentSection for the topic tips, shownTooltip, and
 * activityResultCallbacks, which are read back in onActionTaken.
 */
package app.ads

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import androidx.core.text.parseAsHtml
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.EduFullScreenActivity
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.ActionDialogBuilder
import flipboard.gui.TooltipPopup
import flipboard.gui.board.HomeCarouselActivity
import flipboard.io.SectionIo
import flipboard.model.FeedSectionLink
import flipboard.model.UserCommsAction
import flipboard.model.UserCommsActionType
import flipboard.model.UserCommsDisplayType
import flipboard.model.UserCommsItem
import flipboard.model.UserCommsType
import flipboard.service.Config
import flipboard.service.FlipboardApp
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import java.util.Collections
import rx.EventBus
import rx.ObserverAdapter
import toolbox.RxUtils
import toolbox.Strings
import themes.ThemeUtils
import toast.ToastHelper
import usage.SectionUsageTracker
import views.Notices

/**
 * Singleton holder, so all of its state is process-wide and shared by every activity that calls
 * it.
 */
object UserCommsHelper {
    /**
     * Keyed by item id. Filled only by the FULL_SCREEN branch of showUserComm and read in
     * onActionTaken. Nothing here removes an entry; a later full-screen show of the same id with a
     * callback replaces it.
     */
    private val activityResultCallbacks = mutableMapOf<String, (FlipboardActivity, String) -> Unit>()

    // Written on the IO thread as items arrive and read on the UI thread
    private val itemsById = Collections.synchronizedMap(mutableMapOf<String, UserCommsItem>())

    /**
     * Set only by onTopicAddedToHome. showTopicAddedPersonalizeTip, showTopicAddedTip and the two
     * topic tip formatters read its title, so those tips do nothing until a check-it-out tip has
     * been shown.
     */
    private var currentSection: Section? = null

    /** The tooltip shown last. */
    private var shownTooltip: TooltipPopup? = null

    /**
     * Ids passed to markSeen. A repeat markSeen is ignored until showUserComm removes the id
     * through unmarkShown.
     */
    private val shownIds = mutableSetOf<String>()

    /**
     * Receives each id the first time markSeen records it, including SEQUENCE action values from
     * handleAction.
     */
    val eventSubject = EventBus<String>()

    /**
     * Runs only while the cache is empty, so stored items never overwrite entries already fetched
     * from the server.
     */
    fun load(context: Context) {
        if (itemsById.isEmpty()) {
            itemsById.putAll(UserCommsStore.load(context))
        }
    }

    /**
     * With a cached item, this emits it at once and starts a separate background fetch that
     * updates the cache for next time. Without one, the caller waits for the network result.
     */
    private fun getItem(userCommsId: String): Observable<UserCommsItem> {
        return itemsById[userCommsId]?.let {
            // Serve the cached item and refresh it in the background.
            Observable.just(it).apply { fetchItem(userCommsId).subscribe(ObserverAdapter()) }
        } ?: fetchItem(userCommsId)
    }

    /**
     * Each emitted item is written into itemsById under the requested id, not under item.id.
     */
    private fun fetchItem(userCommsId: String): Observable<UserCommsItem> {
        return RxUtils.subscribeOnIo(FlipboardApp.getInstance().getApiClient().getUserComm(userCommsId))
            .doOnNext { itemsById[userCommsId] = it }
    }

    /**
     * @param action the UserCommsAction being taken
     * @param deepLink an optional deep link to use instead of the action
     * @param which the DialogInterface which, if present
     */
    private fun handleAction(
        activity: Activity,
        action: UserCommsAction?,
        deepLink: String?,
        which: Int?,
        actionCallback: ((String?, Int?) -> Unit)?
    ) {
        // A null action falls through to the empty else branch, so only the callback runs, with a
        // null value.
        when (action?.type) {
            // Opens only the deepLink argument, never action.value itself. A null deepLink, as
            // passed from onTooltipAction, opens nothing.
            UserCommsActionType.URL -> {
                deepLink?.let {
                    val intent = Intent(Intent.ACTION_VIEW)
                    // navFrom=snackbar is appended for every source (sheet, dialog or snackbar). A
                    // link that already has the query x=1 ends up with x=1&navFrom=snackbar.
                    val uri = Uri.parse(it)
                        .buildUpon()
                        .appendQueryParameter("navFrom", "snackbar")
                        .build()
                    intent.data = uri
                    activity.startActivity(intent)
                }
            }

            // Treats the action value as the id of another comm and records it as seen, which
            // posts it on eventSubject.
            UserCommsActionType.SEQUENCE -> {
                action.value?.let {
                    markSeen(it)
                }
            }

            else -> {
            }
        }
        // Runs for every action type, after any activity start or markSeen above. The caller
        // receives the action value and the button code.
        actionCallback?.invoke(action?.value, which)
    }

    /**
     * @param onErrorCallback Called with any error from loading the item for [id] or from [onItemCallback].
     */
    private fun fetchAndShow(id: String, onErrorCallback: ((Throwable) -> Unit)?, onItemCallback: (UserCommsItem) -> Unit) {
        // Delivery goes through RxUtils.observeOnUi before onItemCallback touches views. With a
        // cached item, onItemCallback runs once; the background refresh started in getItem is a
        // separate subscription.
        RxUtils.observeOnUi(getItem(id))
            .doOnNext {
                onItemCallback(it)
            }
            .doOnError { t ->
                onErrorCallback?.invoke(t)
            }
            .subscribe(ObserverAdapter())
    }

    /**
     * Synchronized on the object together with markSeen, onDismissed and onActionTaken.
     */
    @Synchronized
    private fun unmarkShown(userCommId: String) {
        shownIds.remove(userCommId)
    }

    /**
     * Generic entry point with no item-specific formatting. Everything shown is taken from the
     * item as stored.
     */
    fun show(
        activity: Activity,
        userCommId: String,
        anchorView: View? = null,
        onActionCallback: ((String?, Int?) -> Unit)? = null,
        onActivityResultCallback: ((FlipboardActivity, String) -> Unit)? = null,
        onErrorCallback: ((Throwable) -> Unit)? = null,
        onViewShownCallback: (() -> Unit)? = null
    ) {
        // If fetching fails, onErrorCallback gets the error and nothing is shown.
        fetchAndShow(userCommId, onErrorCallback) { item ->
            showItemWithCallbacks(activity, anchorView, onActionCallback, onViewShownCallback, onActivityResultCallback, item)
        }
    }

    /** Shows the tooltip [userCommId] at [anchorView]; [onShown] runs once it is on the screen. */
    fun showTooltip(activity: FlipboardActivity, userCommId: String, anchorView: View, onShown: () -> Unit) {
        show(activity, userCommId, anchorView, onViewShownCallback = onShown)
    }

    /** The home carousel went to the page whose title is at [position]: a tooltip still showing pointed at the page left, and goes. */
    fun onPageSelected(activity: FlipboardActivity, position: Int) {
        // Both parameters go unused. Any tooltip still on screen is dismissed and forgotten.
        shownTooltip?.takeIf { it.isShowing }?.dismiss()
        shownTooltip = null
    }

    @Synchronized
    fun onDismissed(userCommId: String) {
        // Logs a non-accepted exit, and only when the item is cached. An unknown id is ignored
        // silently.
        itemsById[userCommId]?.let { logExit(it, false, null, null) }
    }

    @Synchronized
    fun onActionTaken(userCommId: String, callingActivity: FlipboardActivity, navFrom: String) {
        // Logs an accepted exit, then hands over to the result callback that the FULL_SCREEN
        // branch registered for this id, if any.
        itemsById[userCommId]?.let { logExit(it, true, null, null) }
        activityResultCallbacks[userCommId]?.invoke(callingActivity, navFrom)
    }

    @Synchronized
    fun markSeen(userCommId: String?) {
        // The id is added and posted only the first time. A null or already-recorded id does
        // nothing.
        if (userCommId != null && !shownIds.contains(userCommId)) {
            RxUtils.addElement(shownIds, userCommId)
            eventSubject.post(userCommId)
        }
    }

    fun fetchFromServer() {
        // When the config switch is set, no request is made and the cache keeps what it has.
        if (!Config.current().disableUserCommsApi) {
            val request = FlipboardApp.getInstance().getApiClient().api().fetchEduUsers()
            // Each result overwrites any cached item with the same id.
            RxUtils.subscribeOnIo(request)
                .doOnNext { response ->
                    response.results.forEach { itemsById[it.id] = it }
                }
                .subscribe(ObserverAdapter())
        }
    }

    /**
     * Passed as modifyExitUsageEvent for the toxic warning, so logExit's target_id is replaced
     * after it has been set. The event is changed in place and returned.
     */
    private fun setAcceptTarget(usageEvent: UsageEvent, actionTaken: Boolean): UsageEvent {
        usageEvent.set(UsageEvent.CommonEventData.target_id, if (actionTaken) null else UsageEvent.CommonEventData.accept)
        return usageEvent
    }

    /**
     * The description comes from a string resource with the guidelines URL as its argument. It is
     * parsed as HTML, so the dialog can render it as a link, which the DIALOG branch makes
     * clickable.
     */
    private fun showToxicConfirmation(activity: FlipboardActivity, onActionCallback: ((String?, Int?) -> Unit)?, item: UserCommsItem) {
        val description = activity.getString(
            R.string.toxic_comment_confirmation_message,
            Config.current().communityGuidelinesURLString
        )
        showUserComm(
            item,
            activity,
            description = description.parseAsHtml(),
            onActionCallback = onActionCallback,
            modifyExitUsageEvent = ::setAcceptTarget
        )
    }

    @SuppressLint("StringFormatInvalid")
    fun showToxicWarning(activity: FlipboardActivity, onActionCallback: ((String?, Int?) -> Unit)?) {
        // There is no error callback, so a failed fetch shows nothing.
        fetchAndShow("toxic_warning_dialog", null) { showToxicConfirmation(activity, onActionCallback, it) }
    }

    fun showAddToHomeTipFor(activity: FlipboardActivity, followedTopicSection: Section, navFrom: String) {
        showAddToHomeTip(activity, followedTopicSection, navFrom)
    }

    fun showLaunchGroup(activity: FlipboardActivity) {
        showLaunchGroupMagazines(activity)
    }

    fun showLikeFeedbackSnackbar(activity: FlipboardActivity, anchorView: View, authorSectionLink: FeedSectionLink) {
        fetchAndShow("like_feedback_snackbar", null) { onLikeFeedback(authorSectionLink, activity, anchorView, it) }
    }

    fun showPersonalizeTip(activity: FlipboardActivity, sectionActionButton: View) {
        // Runs only if this id has been recorded through markSeen in this process and the
        // preference flag has not been set yet. markPersonalizeSeen sets that flag once the tip is
        // shown.
        if (shownIds.contains("personalize_for_you") && !TooltipPreferences.wasShown("personalize_for_you")) {
            fetchAndShow("personalize_for_you", null) { onPersonalize(activity, sectionActionButton, it) }
        }
    }

    fun showTopicAddedPersonalizeTip(activity: FlipboardActivity, personalizeButtonView: View, section: Section) {
        // Needs a non-blank currentSection title, the same section id as the one passed in, and
        // the id already recorded through markSeen.
        currentSection?.getSectionTitle()?.let { name ->
            if (name.isNotBlank() && currentSection?.getSectionId() == section.getSectionId() && shownIds.contains("topic_added_personalize_tip")) {
                fetchAndShow("topic_added_personalize_tip", null) { onTopicPersonalize(activity, personalizeButtonView, it) }
            }
        }
    }

    fun showTopicAddedCheckItOut(activity: FlipboardActivity, followedTopicSection: Section, navFrom: String) {
        // The preference flag is set by markTopicCheckSeen once the tip is shown, so this shows at
        // most until then.
        if (!TooltipPreferences.wasShown("topic_added_to_home_check_it_out")) {
            fetchAndShow("topic_added_to_home_check_it_out", null) {
                onTopicAddedToHome(followedTopicSection, activity, navFrom, it)
            }
        }
    }

    fun showTopicAddedTip(activity: FlipboardActivity, sectionView: View) {
        // Unlike the personalize variant, this does not compare section ids. Any non-blank
        // currentSection title is enough.
        currentSection?.getSectionTitle()?.let { name ->
            if (name.isNotBlank() && shownIds.contains("topic_added_to_home_tip")) {
                fetchAndShow("topic_added_to_home_tip", null) { onTopicAddedTip(activity, sectionView, it) }
            }
        }
    }

    /**
     * The defaults take deepLink, title and description from the item. Callers override them with
     * formatted text, or with a link built from a template.
     */
    private fun showUserComm(
        item: UserCommsItem,
        activity: Activity,
        anchorView: View? = null,
        deepLink: String? = item.acceptButtonAction?.value,
        title: String? = item.title,
        description: CharSequence? = item.description,
        onActionCallback: ((String?, Int?) -> Unit)? = null,
        onViewShownCallback: (() -> Unit)? = null,
        onActivityResultCallback: ((FlipboardActivity, String) -> Unit)? = null,
        modifyExitUsageEvent: ((UsageEvent, Boolean) -> UsageEvent)? = null,
    ) {
        // Clears the seen mark so a later markSeen of this id posts again on eventSubject.
        unmarkShown(item.id)

        // Set once the user takes the accept action.
        var actionTaken = false
        when (item.type) {
            UserCommsType.EDU -> {
                when (item.displayStyleType) {
                    UserCommsDisplayType.SLIDE_UP_SHEET -> {
                        // Null title or description become empty text, because the builder needs
                        // non-null values.
                        ActionDialogBuilder.create(activity, title.orEmpty(), description ?: "")
                            .setOnDismissListener {
                                onEduDismiss(item, actionTaken, modifyExitUsageEvent)
                            }
                            .let { builder ->
                                if (!item.closeButtonTitle.isNullOrEmpty()) builder.setSecondaryAction(item.closeButtonTitle) else builder
                            }
                            .let { builder ->
                                if (item.acceptButtonTitle.isNullOrEmpty() || item.acceptButtonAction == null) {
                                    builder
                                } else {
                                    // The accept path reports BUTTON_POSITIVE as the which value.
                                    builder.setPrimaryAction(item.acceptButtonTitle) { onAcceptEdu(activity, item, deepLink, onActionCallback) { actionTaken = it } }
                                }
                            }
                            .show()

                        // Called right after show() and before any dismissal. The same holds in
                        // the other branches except TOAST, which never calls it.
                        onViewShownCallback?.invoke()
                        logEnter(item)
                    }
                    UserCommsDisplayType.FULL_SCREEN -> {
                        // Registered before the activity starts, so onActionTaken can find it when
                        // the full-screen screen reports back.
                        onActivityResultCallback?.let { activityResultCallbacks[item.id] = it }
                        EduFullScreenActivity.start(
                            activity = activity,
                            userCommId = item.id,
                            pages = item.pages,
                            pageNums = UserCommsStore.getPageNums(item.id),
                            acceptButtonText = item.acceptButtonTitle ?: "",
                            isLaunchGroup = setOf("launch_group_magazines").contains(item.id),
                        )

                        onViewShownCallback?.invoke()
                        logEnter(item)
                    }
                    else -> CrashReporter.logNonFatal(IllegalStateException("Given display style not supported: ${item.displayStyleType}"))
                }
            }
            UserCommsType.DIALOG -> {
                // A missing title skips the dialog entirely and reports a non-fatal error instead.
                if (title != null) {
                    DialogBuilders.withTitle(MaterialAlertDialogBuilder(activity), title)
                        .setMessage(description)
                        .setPositiveButton(item.acceptButtonTitle) { dialog, which ->
                            onDialogAccept(activity, item, deepLink, onActionCallback, dialog, which) { actionTaken = it }
                        }
                        .setNegativeButton(item.closeButtonTitle, null) // Default behavior is to close dialog
                        .setOnDismissListener { onDialogDismiss(item, actionTaken, modifyExitUsageEvent) }
                        .show()
                        .also { onViewShownCallback?.invoke() }
                        .also { logEnter(item) }
                        .apply {
                            // The following is needed to make links inside the dialog's message clickable
                            findViewById<View>(android.R.id.message)?.let {
                                if (it is TextView) {
                                    it.movementMethod = LinkMovementMethod.getInstance()
                                }
                            }
                        }
                } else {
                    CrashReporter.logNonFatal(IllegalStateException("Tried to show a dialog without a title: ${item.id}"))
                }
            }
            UserCommsType.TOOLTIP -> {
                // Both the anchor and the title are required. Otherwise no tooltip is built.
                if (anchorView != null && title != null) {
                    // Tooltip requires an acceptButtonTitle
                    val acceptButtonTitle = if (item.acceptButtonAction != null) item.acceptButtonTitle else item.closeButtonTitle ?: ""
                    val orientation = item.orientation
                    // HINT display style selects the light look. Every other style uses the
                    // default.
                    val showLightTooltip = item.displayStyleType == UserCommsDisplayType.HINT
                    TooltipPopup(
                        activity, anchorView, orientation,
                        color = ThemeUtils.getColor(activity, android.R.color.transparent), title = title,
                        acceptButtonTitle = acceptButtonTitle,
                        showLightTooltip = showLightTooltip,
                        onAction = { onTooltipAction(item, modifyExitUsageEvent, activity, onActionCallback) },
                    ).apply {
                        setOutsideTouchable(true)
                        setDismissible(true)
                        // Showing, storing shownTooltip, the shown callback and the enter log are
                        // all deferred to a later main-thread turn, so none of them happen during
                        // this call.
                        FlipboardApp.getInstance().postOnMainThread {
                            onTooltipShown(this, onViewShownCallback, item)
                        }
                    }
                } else {
                    CrashReporter.logNonFatal(IllegalStateException("Tried to show a tooltip without an anchor view or a title: ${item.id}"))
                }
            }
            UserCommsType.DIRECT_RESPONSE -> {
                when (item.displayStyleType) {
                    // Only the title is shown. A null title skips the toast, but an enter event is
                    // still logged, and neither an exit event nor onViewShownCallback ever
                    // follows.
                    UserCommsDisplayType.TOAST -> {
                        title?.let {
                            ToastHelper.showText(activity, title)
                        }

                        logEnter(item)
                    }
                    UserCommsDisplayType.SNACKBAR -> {
                        if (!title.isNullOrEmpty() && anchorView != null) {
                            // The duration comes straight from the item and goes to Snackbar.make
                            // as its length value.
                            Snackbar.make(anchorView, title, item.duration)
                                .setAction(item.acceptButtonTitle) { onSnackbarAction(activity, item, deepLink, onActionCallback) { actionTaken = it } }
                                .addCallback(object : Snackbar.Callback() {
                                    // Logs the exit on every dismissal cause, whether action,
                                    // swipe, timeout or replacement.
                                    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                                        super.onDismissed(transientBottomBar, event)
                                        logExit(item, actionTaken, null, modifyExitUsageEvent)
                                    }
                                })
                                .also { it.show() }

                            onViewShownCallback?.invoke()
                            logEnter(item)
                        } else {
                            CrashReporter.logNonFatal(IllegalStateException("Tried to show a snackbar without an anchor view or a title: ${item.id}"))
                        }
                    }
                    else -> CrashReporter.logNonFatal(IllegalStateException("Given display style ${item.displayStyleType} not supported for ${item.id}"))
                }
            }
        }
    }

    private fun onEduDismiss(item: UserCommsItem, actionTaken: Boolean, modifyExitUsageEvent: ((UsageEvent, Boolean) -> UsageEvent)?) {
        logExit(item, actionTaken, null, modifyExitUsageEvent)
    }

    private fun onAcceptEdu(
        activity: Activity,
        item: UserCommsItem,
        deepLink: String?,
        onActionCallback: ((String?, Int?) -> Unit)?,
        setActionTaken: (Boolean) -> Unit
    ) {
        // The accepted path passes the prepared deepLink, not the raw action value, to
        // handleAction.
        handleAction(activity, item.acceptButtonAction, deepLink, DialogInterface.BUTTON_POSITIVE, onActionCallback)
        // Set after handleAction, so an exception there leaves actionTaken false.
        setActionTaken(true)
    }

    private fun onDialogAccept(
        activity: Activity,
        item: UserCommsItem,
        deepLink: String?,
        onActionCallback: ((String?, Int?) -> Unit)?,
        dialog: DialogInterface,
        which: Int,
        setActionTaken: (Boolean) -> Unit
    ) {
        // Forwards the dialog's own which value, so a positive button reports BUTTON_POSITIVE.
        handleAction(activity, item.acceptButtonAction, deepLink, which, onActionCallback)
        setActionTaken(true)
    }

    private fun onDialogDismiss(item: UserCommsItem, actionTaken: Boolean, modifyExitUsageEvent: ((UsageEvent, Boolean) -> UsageEvent)?) {
        logExit(item, actionTaken, null, modifyExitUsageEvent)
    }

    private fun onTooltipAction(
        item: UserCommsItem,
        modifyExitUsageEvent: ((UsageEvent, Boolean) -> UsageEvent)?,
        activity: Activity,
        onActionCallback: ((String?, Int?) -> Unit)?
    ) {
        // Logged as not accepted, and before the action runs. A null deep link is passed, so a URL
        // action opens nothing here.
        logExit(item, false, null, modifyExitUsageEvent)
        handleAction(activity, item.acceptButtonAction, null, null, onActionCallback)
    }

    private fun onTooltipShown(tooltip: TooltipPopup, onViewShownCallback: (() -> Unit)?, item: UserCommsItem) {
        // Runs from the posted callback. This is the only place shownTooltip is assigned, so
        // onPageSelected can dismiss only tooltips that actually reached show().
        tooltip.show()
        shownTooltip = tooltip
        onViewShownCallback?.invoke()
        logEnter(item)
    }

    private fun onSnackbarAction(
        activity: Activity,
        item: UserCommsItem,
        deepLink: String?,
        onActionCallback: ((String?, Int?) -> Unit)?,
        setActionTaken: (Boolean) -> Unit
    ) {
        // Sets actionTaken only after the action finishes, so the snackbar's exit log sees true
        // only when handleAction returned normally.
        handleAction(activity, item.acceptButtonAction, deepLink, DialogInterface.BUTTON_NEUTRAL, onActionCallback)
        setActionTaken(true)
    }

    /**
     * Null or empty templates become null. Otherwise String.format fills the single placeholder:
     * "Add %s to home" with "Tech" gives "Add Tech to home". A template with no placeholder comes
     * back unchanged.
     */
    private fun formatWithArg(template: String?, arg: String): String? {
        return if (template.isNullOrEmpty()) {
            null
        } else {
            String.format(template, arg)
        }
    }

    private fun showAddToHomeTip(activity: FlipboardActivity, section: Section, navFrom: String) {
        // A section with no title shows nothing.
        section.getSectionTitle()?.also { sectionTitle ->
            fetchAndShow("add_magazine_to_home", null) { item ->
                onAddMagazine(activity, sectionTitle, section, navFrom, item)
            }
        }
    }

    private fun onAddMagazine(activity: FlipboardActivity, sectionTitle: String, section: Section, navFrom: String, item: UserCommsItem) {
        // The title and description are templates filled with the section title. An empty template
        // becomes null, which makes the DIALOG branch skip the dialog and log a non-fatal error.
        showUserComm(
            item,
            activity,
            title = formatWithArg(item.title, sectionTitle),
            description = formatWithArg(item.description, sectionTitle),
            onActionCallback = { value, which -> onAddMagazineResult(section, navFrom, activity, value, which) }
        )
    }

    /**
     * Runs after any action on the tip. The section is added to home, and the result of that is
     * handed to the usage tracker.
     */
    private fun onAddMagazineResult(section: Section, navFrom: String, activity: FlipboardActivity, value: String?, which: Int?) {
        SectionUsageTracker.logSectionChange(
            SectionIo.addToHome(section, navFrom),
            activity,
            navFrom,
            section,
            UsageEvent.EventDataType.add_to_home,
            UsageEvent.MethodEventData.personalize,
            navFrom
        )

        // Topics go on to the check-it-out tip, which also sets currentSection. Other sections
        // mark the follow tab tip only when the action came from the follow button.
        if (section.isTopic()) {
            showTopicAddedCheckItOut(activity, section, navFrom)
        } else if (navFrom == "follow_button") {
            markSeen("follow_tab_tip_id")
        }
    }

    private fun showLaunchGroupMagazines(activity: FlipboardActivity) {
        fetchAndShow("launch_group_magazines", null) { item ->
            onLaunchGroup(activity, item)
        }
    }

    private fun onLaunchGroup(activity: FlipboardActivity, item: UserCommsItem) {
        // Marks the preference flag once the view is up. The registered result callback opens an
        // item once the full-screen screen reports an action through onActionTaken.
        showUserComm(
            item,
            activity,
            onViewShownCallback = ::markLaunchGroupSeen,
            onActivityResultCallback = ::launchGroupCallback
        )
    }

    private fun markLaunchGroupSeen() {
        TooltipPreferences.setShown("launch_group_magazines", true)
    }

    private fun launchGroupCallback(activity: FlipboardActivity, navFrom: String) {
        ItemOpener.open(activity, navFrom)
    }

    private fun onLikeFeedback(link: FeedSectionLink, activity: FlipboardActivity, view: View, item: UserCommsItem) {
        // Both the deep link and the title are templates filled from the author link. If either
        // comes out null or blank, nothing is shown.
        val acceptButtonAction = formatWithArg(item.acceptButtonAction?.value, link.remoteid)
        val title = formatWithArg(item.title, link.title)
        if (acceptButtonAction.isNullOrBlank() || title.isNullOrBlank()) {
            return
        }

        showUserComm(
            item,
            activity,
            anchorView = view,
            deepLink = acceptButtonAction,
            title = title,
            onActionCallback = { value, which -> showFollowedToast(view, activity, link, value, which) }
        )
    }

    /**
     * Ignores value and which. It always shows the followed notice with the author's title.
     */
    private fun showFollowedToast(view: View, activity: FlipboardActivity, link: FeedSectionLink, value: String?, which: Int?) {
        Notices.show(
            view,
            Strings.format(activity.getString(R.string.section_followed_toast_message), link.title),
            Snackbar.LENGTH_SHORT
        )
    }

    private fun onPersonalize(activity: FlipboardActivity, view: View, item: UserCommsItem) {
        showUserComm(
            item,
            activity,
            anchorView = view,
            onActionCallback = ::onPersonalizeResult,
            onViewShownCallback = ::markPersonalizeSeen
        )
    }

    /**
     * Ignores the action value. Any action marks the follow tab tip as seen, which posts it on
     * eventSubject.
     */
    private fun onPersonalizeResult(value: String?, which: Int?) {
        markSeen("follow_tab_tip_id")
    }

    private fun markPersonalizeSeen() {
        TooltipPreferences.setShown("personalize_for_you", true)
    }

    private fun onTopicPersonalize(activity: FlipboardActivity, view: View, item: UserCommsItem) {
        // Falls back to an empty string when there is no current section, so the %s is filled with
        // nothing.
        showUserComm(item, activity, anchorView = view, title = formatWithArg(item.title, currentSection?.getSectionTitle() ?: ""))
    }

    private fun onTopicAddedToHome(section: Section, activity: FlipboardActivity, navFrom: String, item: UserCommsItem) {
        // Stored before showing, so later topic tips can compare against this section and use its
        // title.
        currentSection = section
        showUserComm(
            item,
            activity,
            anchorView = activity.getContentView(),
            onActionCallback = { value, which -> openHomeCarousel(section, activity, navFrom, value, which) },
            onViewShownCallback = { markTopicCheckSeen() }
        )
    }

    /**
     * value and which go unused. The carousel always opens on this section's page.
     */
    private fun openHomeCarousel(section: Section, activity: FlipboardActivity, navFrom: String, value: String?, which: Int?) {
        val page = HomeCarouselActivity.Destination.SectionPage(section.getRemoteId())
        activity.startActivity(HomeCarouselActivity.createIntent(activity, navFrom, page))
    }

    private fun markTopicCheckSeen() {
        TooltipPreferences.setShown("topic_added_to_home_check_it_out", true)
    }

    private fun onTopicAddedTip(activity: FlipboardActivity, view: View, item: UserCommsItem) {
        showUserComm(item, activity, anchorView = view, title = formatWithArg(item.title, currentSection?.getSectionTitle() ?: ""))
    }

    /**
     * Sets the type and the id. The display style is added only when the item has one.
     */
    private fun logEnter(userCommsItem: UserCommsItem) {
        val eventAction = UsageEvent.EventAction.enter
        val eventCategory = UsageEvent.EventCategory.user_comm
        UsageEvent.create(eventAction, eventCategory).apply {
            set(UsageEvent.CommonEventData.type, userCommsItem.type.toString())
            userCommsItem.displayStyleType?.let {
                set(UsageEvent.CommonEventData.display_style, it.toString())
            }
            set(UsageEvent.CommonEventData.item_type, userCommsItem.id)
        }.submit()
    }

    /**
     * Every caller here passes null for pagesSeen, so page_num is never set. target_id is set to
     * accept only when actionTaken is true.
     */
    private fun logExit(
        userCommsItem: UserCommsItem,
        actionTaken: Boolean,
        pagesSeen: Int?,
        modifyExitUsageEvent: ((UsageEvent, Boolean) -> UsageEvent)?
    ) {
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
            .let { usageEvent ->
                usageEvent.apply {
                    set(UsageEvent.CommonEventData.type, userCommsItem.type.toString())
                    userCommsItem.displayStyleType?.let {
                        set(UsageEvent.CommonEventData.display_style, it.toString())
                    }
                    set(UsageEvent.CommonEventData.item_type, userCommsItem.id)
                    if (actionTaken) set(UsageEvent.CommonEventData.target_id, UsageEvent.CommonEventData.accept)
                    pagesSeen?.let {
                        set(UsageEvent.CommonEventData.page_num, it)
                    }
                }

                // When a modifier is given, its returned event replaces the built one, and that
                // returned event is the one submitted.
                modifyExitUsageEvent?.invoke(usageEvent, actionTaken) ?: usageEvent
            }
            .apply { submit() }
    }

    /**
     * Passes the caller's anchor and callbacks to showUserComm positionally, and leaves title,
     * description and deepLink at their item defaults.
     */
    private fun showItemWithCallbacks(
        activity: Activity,
        anchorView: View?,
        onActionCallback: ((String?, Int?) -> Unit)?,
        onViewShownCallback: (() -> Unit)?,
        onActivityResultCallback: ((FlipboardActivity, String) -> Unit)?,
        item: UserCommsItem
    ) {
        showUserComm(
            item,
            activity,
            anchorView,
            onActionCallback = onActionCallback,
            onViewShownCallback = onViewShownCallback,
            onActivityResultCallback = onActivityResultCallback
        )
    }
}
