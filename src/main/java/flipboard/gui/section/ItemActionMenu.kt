/*
 * Builds the bottom-sheet menus for a feed item: the overflow menu, the show-less menu, the report
 * menu and their submenus. Each menu is an ActionSheet whose rows run callbacks. Toggle rows only
 * record choices into local sets and Ref holders, and the sheet's submit listener reads those
 * shared holders to send requests, mute, unfollow, log usage events and post feed-service events.
 * For boards, the show-less sheet loads board data asynchronously, and the consumers fill the same
 * holders, so submit acts on whatever values the holders have at that moment.
 */
package flipboard.gui.section

import analytics.EventFactory
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.flipboard.data.models.ValidSectionLink
import experiments.ShowLessExperiment
import extensions.RxUtils
import extensions.Strings
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.FeatureFlags
import flipboard.service.FeedService
import flipboard.service.FlapApiService
import flipboard.service.FlipboardApp
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageDownloader
import flipboard.util.ItemActionUtil
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlin.jvm.internal.Ref
import showless.ShowLessSheet
import subscribers.ActivityBinding
import subscribers.SilentObserver
import theme.ThemeUtils
import app.ads.ActionItemViewHolder
import app.ads.ActionSheet
import app.ads.ItemOpener
import ui.SaveImageSupport
import app.ads.TextFormatter
import app.ads.UserAgentFormatter

/**
 * Displays a context menu for a feed item
 */
object ItemActionMenu {
    /**
     * Applies the mute selections when the show less menu is submitted
     */
    @JvmStatic
    private fun onShowLessSubmit(
        muteDomain: Ref.BooleanRef,
        item: FeedItem,
        section: Section,
        navFrom: String,
        muteProfile: Ref.BooleanRef,
        sheet: ActionSheet,
        view: View?
    ) {
        // Reads the Ref values as they stand when submit fires; both mutes can apply in one
        // submit, domain first, and the sheet is dismissed either way.
        if (muteDomain.element) {
            logShowLess(item, section, true, "mute_domain", null, navFrom)
            FlipboardApp.getInstance().getFeedService().muteDomain(item)
        }
        if (muteProfile.element) {
            muteAuthor(item, section, navFrom)
        }
        sheet.dismiss()
    }

    @JvmStatic
    private fun onShowLessDismissed(item: FeedItem, section: Section, navFrom: String, di: DialogInterface?) {
        // Logs show_less with success 0 and no target whenever the sheet's dismiss listener fires.
        logShowLess(item, section, false, "show_less", null, navFrom)
    }

    /**
     * Displays submenu to enter user's off-topic issue reasons
     */
    private fun showOffTopicMenu(
        activity: FlipboardActivity, feedItem: FeedItem, section: Section, navFrom: String,
        reportableTopics: List<TopicEntry>
    ) {
        // The set keeps insertion order, so the titles joined at submit follow the order the user
        // picked them; tapping a row again removes its topic.
        val selectedTopics: MutableSet<TopicEntry> = LinkedHashSet()
        val sheet: ActionSheet = ActionSheet.create(activity)
        sheet.setTitle(R.string.how_is_this_off_topic)
        for (topic in reportableTopics) {
            val reasonText = activity.resources.getString(R.string.this_story_wrong_topic_format, topic.title())
            sheet.addTextItem(Strings.format(reasonText), dismissOnClick = false) { actionItemViewHolder: ActionItemViewHolder ->
                actionItemViewHolder.getContainer().isSelected = !actionItemViewHolder.getContainer().isSelected
                val selected = actionItemViewHolder.getContainer().isSelected
                actionItemViewHolder.getTitleView().setTextColor(
                    if (selected) ThemeUtils.getColor(
                        activity,
                        R.color.brand_red
                    ) else ThemeUtils.getThemeColor(activity, R.attr.textPrimary)
                )
                actionItemViewHolder.getCheckView().visibility = if (selected) View.VISIBLE else View.INVISIBLE
                if (selected) {
                    selectedTopics.add(topic)
                } else {
                    selectedTopics.remove(topic)
                }
            }
        }
        // Submit works from the set as it is at that moment, so selecting and then deselecting a
        // topic leaves no trace.
        sheet.setSubmitListener { view ->
            val allSelectedTopics =
                ArrayList<String>(selectedTopics.size)
            for (topic in selectedTopics) {
                allSelectedTopics.add(topic.title())
            }
            val topicsSnowplow =
                allSelectedTopics.joinToString(",")
            // Example: picking "Sports" then "Tech" logs target "Sports,Tech" with success 1.
            // Submitting with nothing picked logs success 0 with an empty target, which
            // logShowLess then omits.
            logShowLess(feedItem, section, selectedTopics.isNotEmpty(), "off_topic", topicsSnowplow, navFrom)
            for (topic in selectedTopics) {
                // Each picked topic is flagged with its own request, and group sections use a
                // separate report type.
                val reportType = if (section.isGroup()) "reportGroupPost" else "offtopic"
                val offTopicM =
                    FlipboardApp.getInstance().getNetwork().getFlapClient()
                        .flagItem(feedItem.socialActivityId, topic.remoteId(), feedItem.sourceURL, reportType)
                RxUtils.subscribeInBackground(offTopicM).subscribeWith(SilentObserver())
            }
            // The OFF_TOPIC event, which FeedEventConsumer turns into a thank-you banner, is
            // posted only when at least one topic was picked.
            if (selectedTopics.isNotEmpty()) {
                FlipboardApp.getInstance().getFeedService().events.post(
                    FeedService.FeedServiceEvent(
                        FeedService.FeedEventType.OFF_TOPIC, feedItem
                    )
                )
            }
            sheet.dismiss()
        }
        sheet.show()
    }

    /**
     * Show compact SectionPage overflow menu option for FeedItem
     * @param anchor View that the action menu emanates from
     * @param item FeedItem with relevant data to display
     * @param section Section associated with item
     * @param showLike Show the like option when the item is likable by the current user
     * @param showFlip Show the flip option when the item url can be shared
     * @param showShare Show the share option when the item url can be shared
     * @param isNavFromItemPromoted Passed to the share action for promoted content
     */
    @JvmStatic
    fun showItemOverflow(
        activity: FlipboardActivity, anchor: View, item: FeedItem, section: Section,
        showLike: Boolean, showFlip: Boolean, showShare: Boolean, isScrolling: Boolean, isNavFromItemPromoted: Boolean
    ) {
        // Logs the overflow tap first, then adds rows in a fixed order: service actions, like,
        // show less and mute, pin, flip, share, view on web, copy link, save image, report, and
        // for owners or authors remove and promote to cover.
        EventFactory.createUsageEvent(
            UsageEvent.EventCategory.item,
            UsageEvent.EventAction.tap_item_overflow,
            section,
            item,
            null
        ).submit()
        val sheet: ActionSheet = ActionSheet.create(activity)
        // The header is null when reasons are hidden or the item is an ad, and then the sheet gets
        // no header; the same value is passed on so the show-less sheet can reuse it.
        val menuHeader = getHeaderText(activity, item, section, "layout_overflow")
        if (menuHeader != null) {
            sheet.setHeader(menuHeader)
        }
        // Service-specific rows need the user to be connected to the item's service and a
        // configured service with a display name; otherwise this whole block is skipped.
        if (item.isFromThirdPartyService()) {
            if (FlipboardApp.getInstance().getFeedService()
                    .isConnectedTo(item.service)
            ) {
                val service = FlipboardApp.getInstance().getConfigService(item.service)
                if (service != null) {
                    val serviceName = service.displayName()
                    if (serviceName != null) {
                        // When the item is a flip of another item, boost, bookmark and follow act
                        // on that attribution item, and the icon comes from its service.
                        val reshareItem = item.flipAttributionItem ?: item
                        val actionSheetIcon =
                            FlipboardApp.getInstance()
                                .getServiceIconUrl(reshareItem.service, reshareItem.activityPubServiceDomain)
                        if (item.isFromActivityPub()) {
                            sheet.addTextItem(
                                activity.getString(
                                    R.string.social_action_boost_on_service_format,
                                    serviceName
                                ), drawable = ThemeUtils.getDrawable(
                                    activity,
                                    R.drawable.ic_boost_thin
                                ), iconDrawable = actionSheetIcon, actionButtonBlock = { actionItemViewHolder ->
                                    boostItem(
                                        activity,
                                        section,
                                        "layout_overflow",
                                        item,
                                        actionItemViewHolder
                                    )
                                }
                            )
                        }
                        if (item.isFromActivityPub()) {
                            // Bookmark state is captured when the menu is built, so both the row's
                            // label and the action chosen on tap use this snapshot.
                            val isBookmarked = reshareItem.isBookmarked()
                            val bookmarkTitle =
                                activity.getString(
                                    if (isBookmarked) R.string.social_action_bookmarked_on_service_format
                                    else R.string.social_action_bookmark_on_service_format,
                                    serviceName
                                )
                            val drawableRes = if (isBookmarked) R.drawable.ic_bookmark_filled else R.drawable.ic_bookmark
                            sheet.addTextItem(
                                bookmarkTitle,
                                drawable = ThemeUtils.getDrawable(activity, drawableRes),
                                iconDrawable = actionSheetIcon,
                                actionButtonBlock = { actionItemViewHolder ->
                                    toggleBookmark(
                                        isBookmarked,
                                        reshareItem,
                                        actionItemViewHolder
                                    )
                                }
                            )
                        }
                        if (item.isFromBluesky() || item.isFromActivityPub()) {

                            // Follow targets the author of the original item behind the reshare;
                            // no row is added when that author link is missing.
                            val profile = reshareItem.findOriginal().authorSectionLink
                            if (profile != null) {
                                sheet.addTextItem(
                                    activity.getString(
                                        R.string.social_action_follow_user_on_service_format,
                                        profile.authorDisplayName,
                                        serviceName
                                    ),
                                    drawable = ThemeUtils.getDrawable(
                                        activity,
                                        R.drawable.find_friends
                                    ), iconDrawable = actionSheetIcon, actionButtonBlock = { actionItemViewHolder ->
                                        followAuthor(
                                            profile,
                                            item,
                                            actionItemViewHolder
                                        )
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
        if (showLike && item.isLikeableByUser(FlipboardApp.getInstance().getFeedService())) {
            val liked = item.isLiked()
            val stringRes = if (liked) R.string.item_was_liked_state else R.string.like_button
            val drawable = if (liked) R.drawable.ic_blnc_heart_filled else R.drawable.ic_blnc_heart
            val tintResId = if (liked) android.R.color.transparent else 0
            sheet.addItem(stringRes, drawableRes = drawable, tintResId = tintResId, actionButtonBlock = { actionItemViewHolder ->
                likeItem(
                    activity,
                    section,
                    "layout_overflow",
                    item,
                    anchor,
                    actionItemViewHolder
                )
            })
        }
        // Kotlin binds && tighter than ||, so this row appears for any non-ad item that can be
        // muted, or when show-less topics are enabled and the section is eligible. Example: an ad
        // never gets it, while a non-ad with canMute true gets it even with topics disabled.
        if (item.flintAd == null && (FlipboardApp.getInstance()
                .isShowLessTopicsEnabled() && section.isShowLessEligible() || item.canMute)
        ) {
            sheet.addItem(
                R.string.show_less_like_this,
                drawableRes = R.drawable.ic_show_less_like_this,
                actionButtonBlock = { actionItemViewHolder ->
                    showLessFromOverflow(
                        activity,
                        item,
                        section,
                        menuHeader,
                        "layout_overflow",
                        actionItemViewHolder
                    )
                }
            )
            // As an action row, mute applies at once through onOverflowMuteSelected instead of
            // waiting for a submit.
            addMuteOption(activity, sheet, item, asAction = true) { muteDomain: Boolean, muteProfile: Boolean ->
                onOverflowMuteSelected(
                    item,
                    section,
                    muteDomain,
                    muteProfile
                )
            }
        }

        // Pin needs the feature flag, a magazine section owned by the user and a non-promoted
        // item; the label and icon show the current pinned flag.
        if (FeatureFlags.getConfig().enableVenetiaMagazineAdvancement && section.isMagazine() && section.isOwner(
                FlipboardApp.getInstance().getFeedService()
            ) && !item.isPromoted()) {
            sheet.addItem(
                if (item.pinned) R.string.item_action_unpin else R.string.item_action_pin,
                drawableRes = if (item.pinned) R.drawable.ic_blnc_pinned_filled else R.drawable.ic_blnc_pin,
                actionButtonBlock = { actionItemViewHolder ->
                    togglePin(
                        item,
                        section,
                        activity,
                        actionItemViewHolder
                    )
                }
            )
        }

        if (showFlip && item.canShareUrl()) {
            sheet.addItem(
                stringRes = R.string.action_sheet_flip_item_into_magazine,
                drawableRes = R.drawable.ic_blnc_flip,
                actionButtonBlock = { actionItemViewHolder ->
                    flipItem(
                        activity,
                        section,
                        "layout_overflow",
                        item,
                        sheet,
                        actionItemViewHolder
                    )
                }
            )
        }
        if (showShare && item.canShareUrl()) {
            sheet.addItem(
                R.string.share_button,
                drawableRes = R.drawable.ic_blnc_share,
                actionButtonBlock = { actionItemViewHolder ->
                    shareItem(
                        activity,
                        section,
                        "layout_overflow",
                        isNavFromItemPromoted,
                        item,
                        actionItemViewHolder
                    )
                }
            )
        }
        // View on web, and report further down, are added for every item regardless of the show
        // flags passed in.
        sheet.addItem(
            R.string.view_on_web_popover,
            drawableRes = R.drawable.ic_open_in_new,
            actionButtonBlock = { actionItemViewHolder ->
                viewOnWeb(
                    activity,
                    item,
                    section,
                    "layout_overflow",
                    actionItemViewHolder
                )
            }
        )
        // Copy link appears only when the item has a source URL and normalizeUrl returns a value;
        // inside run, this is the normalized URL.
        item.sourceURL?.let {
            RxUtils.normalizeUrl(it)?.run {
                sheet.addItem(R.string.copy_link_button, drawableRes = R.drawable.ic_link, actionButtonBlock = { actionItemViewHolder ->
                    copyLink(
                        activity,
                        this,
                        actionItemViewHolder
                    )
                })
            }
        }
        if (SaveImageSupport.canSaveImage(item)) {
            sheet.addItem(R.string.save_image_to_device, drawableRes = R.drawable.icon_download, actionButtonBlock = { actionItemViewHolder ->
                saveImage(
                    activity,
                    item,
                    section,
                    actionItemViewHolder
                )
            })
        }
        sheet.addItem(R.string.flag_inappropriate, drawableRes = R.drawable.ic_report, actionButtonBlock = { actionItemViewHolder ->
            reportItem(
                activity,
                item,
                section,
                "layout_overflow",
                actionItemViewHolder
            )
        })
        val isMagazineOwner =
            section.isOwner(FlipboardApp.getInstance().getFeedService())
        val isAuthor = item.isAuthor(FlipboardApp.getInstance().getFeedService())
        val feedSectionLink = UserAgentFormatter.findItemSectionLink(section, item)
        // Non-owners who are not the author, and items whose section link cannot be found, get the
        // menu without the remove and promote rows.
        if (!(isMagazineOwner || isAuthor) || feedSectionLink == null) {
            sheet.show()
            return
        }
        sheet.addItem(
            if (section.isGroup()) R.string.action_sheet_remove_from_group else R.string.action_sheet_remove,
            drawableRes = R.drawable.ic_remove_circle_outline,
            actionButtonBlock = { actionItemViewHolder ->
                removeItem(
                    activity,
                    item,
                    section,
                    actionItemViewHolder
                )
            }
        )
        // Promote to cover is offered only to magazine owners, not to authors, and never for
        // status items.
        if (isMagazineOwner && !item.isStatus()) {
            sheet.addItem(
                R.string.action_sheet_promote_to_cover,
                drawableRes = R.drawable.ic_add_photo_alternate,
                actionButtonBlock = { actionItemViewHolder ->
                    promoteToCover(
                        item,
                        section,
                        "layout_overflow",
                        actionItemViewHolder
                    )
                }
            )
        }
        sheet.show()
    }

    @JvmStatic
    private fun togglePin(
        item: FeedItem,
        section: Section,
        activity: FlipboardActivity,
        actionItemViewHolder: ActionItemViewHolder
    ) {
        // PinToggleCallback flips the local flag only after the service reports success, so a
        // repeat tap before that takes the same branch again. Pinning sends the item id; unpinning
        // sends only the magazine target.
        actionItemViewHolder.let {
            val callback = PinToggleCallback(item, section, activity)
            if (!item.pinned) {
                FlipboardApp.getInstance().getFeedService()
                    .pinItem(
                        section.getMeta().magazineTarget,
                        item.id,
                        callback
                    )
            } else {
                FlipboardApp.getInstance().getFeedService()
                    .unpinItem(section.getMeta().magazineTarget, callback)
            }
        }
    }

    @JvmStatic
    private fun flipItem(
        activity: FlipboardActivity,
        section: Section,
        navFrom: String,
        originalItem: FeedItem,
        sheet: ActionSheet,
        actionItemViewHolder: ActionItemViewHolder
    ) {
        actionItemViewHolder.let {
            SocialActions.flip(
                ActionContext(
                    activity,
                    section,
                    navFrom
                ), FlipAction.Args(originalItem)
            )
            // Among the overflow row handlers, flip is the only one that dismisses the sheet
            // itself.
            sheet.dismiss()
        }
    }

    @JvmStatic
    private fun shareItem(
        activity: FlipboardActivity,
        section: Section,
        navFrom: String,
        isNavFromItemPromoted: Boolean,
        item: FeedItem,
        actionItemViewHolder: ActionItemViewHolder
    ) {
        actionItemViewHolder.let {
            SocialActions.share(
                ActionContext(
                    activity, section, navFrom,
                    isItemPromotedAd = isNavFromItemPromoted
                ), ShareAction.Args(item)
            )
        }
    }

    @JvmStatic
    private fun viewOnWeb(
        activity: FlipboardActivity,
        item: FeedItem,
        section: Section,
        navFrom: String,
        actionItemViewHolder: ActionItemViewHolder
    ) {
        actionItemViewHolder.let {
            ItemActionUtil.openOnWeb(activity, item)
            // The usage event carries the item's service and the nav_from the caller passed in.
            val usageEvent = EventFactory.createUsageEvent(
                UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_view_on_web, section,
                item, item.service
            )
            usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
            usageEvent.submit()
        }
    }

    @JvmStatic
    private fun copyLink(
        activity: FlipboardActivity,
        normalizedURL: String,
        actionItemViewHolder: ActionItemViewHolder
    ) {
        actionItemViewHolder.let {
            ThemeUtils.copyToClipboard(activity, normalizedURL, R.string.copied_link_to_clipboard)
        }
    }

    @JvmStatic
    private fun saveImage(
        activity: FlipboardActivity,
        item: FeedItem,
        section: Section,
        actionItemViewHolder: ActionItemViewHolder
    ) {
        actionItemViewHolder.let {
            ImageDownloader.download(
                activity, item, section
            )
        }
    }

    @JvmStatic
    private fun reportItem(
        activity: FlipboardActivity,
        item: FeedItem,
        section: Section,
        navFrom: String,
        actionItemViewHolder: ActionItemViewHolder
    ) {
        actionItemViewHolder.let {
            // Opens the report sheet as a separate sheet; the overflow sheet is not dismissed
            // here.
            showReportMenu(activity, item, section, navFrom)
        }
    }

    @JvmStatic
    private fun removeItem(
        activity: FlipboardActivity,
        item: FeedItem,
        section: Section,
        actionItemViewHolder: ActionItemViewHolder
    ) {
        actionItemViewHolder.let {
            ItemActionUtil.removeItem(activity, item, section)
        }
    }

    @JvmStatic
    private fun promoteToCover(
        item: FeedItem,
        section: Section,
        navFrom: String,
        actionItemViewHolder: ActionItemViewHolder
    ) {
        actionItemViewHolder.let {
            ItemActionUtil.promoteToCover(
                item, section, UsageEvent.MethodEventData.overflow_menu, navFrom
            )
        }
    }

    @JvmStatic
    private fun boostItem(
        activity: FlipboardActivity,
        section: Section,
        navFrom: String,
        item: FeedItem,
        actionItemViewHolder: ActionItemViewHolder
    ) {
        actionItemViewHolder.let {
            SocialActions.boost(
                ActionContext(activity, section, navFrom), BoostAction.Args(item)
            )
        }
    }

    @JvmStatic
    private fun toggleBookmark(
        isBookmarked: Boolean,
        reshareItem: FeedItem,
        actionItemViewHolder: ActionItemViewHolder
    ) {
        actionItemViewHolder.let {
            // Each branch sends its request in the background and sets the local bookmarked flag
            // only when the request completes; a failed request never runs doOnComplete, so the
            // flag stays unchanged.
            if (isBookmarked) {
                // Unbookmark item
                FlipboardApp.getInstance().getNetwork().getFlapClient().unbookmark(
                    reshareItem.socialActivityId,
                    FlipboardApp.getInstance().getFeedService().uid
                )
                    .doOnComplete {
                        onUnbookmarked(reshareItem)
                    }
                    .run { RxUtils.subscribeInBackground(this).subscribeWith(SilentObserver()) }
            } else {
                // Bookmark item
                FlipboardApp.getInstance().getNetwork().getFlapClient().bookmark(
                    reshareItem.socialActivityId,
                    FlipboardApp.getInstance().getFeedService().uid
                )
                    .doOnComplete {
                        onBookmarked(reshareItem)
                    }
                    .run { RxUtils.subscribeInBackground(this).subscribeWith(SilentObserver()) }
            }
        }
    }

    @JvmStatic
    private fun onUnbookmarked(reshareItem: FeedItem) {
        reshareItem.bookmarked = false
    }

    @JvmStatic
    private fun onBookmarked(reshareItem: FeedItem) {
        reshareItem.bookmarked = true
    }

    @JvmStatic
    private fun followAuthor(
        profile: FeedSectionLink,
        item: FeedItem,
        actionItemViewHolder: ActionItemViewHolder
    ) {
        actionItemViewHolder.let {
            // Follows by the author's user ID on the item's service; the result is not reflected
            // in the sheet.
            FlipboardApp.getInstance().getNetwork().getFlapClient().follow(
                listOf(profile.userID), item.service, null
            )
                .run {
                    RxUtils.subscribeInBackground(this).subscribeWith(SilentObserver())
                }
        }
    }

    @JvmStatic
    private fun likeItem(
        activity: FlipboardActivity,
        section: Section,
        navFrom: String,
        item: FeedItem,
        anchor: View,
        actionItemViewHolder: ActionItemViewHolder
    ) {
        actionItemViewHolder.let {
            val actionContext =
                ActionContext(
                    activity, section, navFrom
                )
            SocialActions.like(actionContext, LikeAction.Args(item, anchorView = anchor))
        }
    }

    @JvmStatic
    private fun showLessFromOverflow(
        activity: FlipboardActivity,
        item: FeedItem,
        section: Section,
        menuHeader: CharSequence?,
        navFrom: String,
        actionItemViewHolder: ActionItemViewHolder
    ) {
        actionItemViewHolder.let {
            // Opens the show-less sheet on top of the overflow sheet, passing the overflow's
            // header and nav_from.
            showShowLessMenu(activity, item, section, menuHeader, navFrom)
        }
    }

    @JvmStatic
    private fun onOverflowMuteSelected(item: FeedItem, section: Section, muteDomain: Boolean, muteProfile: Boolean) {
        if (muteDomain) {
            // Overflow mutes are logged with nav_from layout_overflow_root instead of a
            // caller-supplied navFrom.
            logShowLess(item, section, true, "mute_domain", null, "layout_overflow_root")
            FlipboardApp.getInstance().getFeedService().muteDomain(item)
        }
        if (muteProfile) {
            muteAuthor(item, section, "layout_overflow_root")
        }
    }

    /**
     * Displays submenu to enter user's issue reasons
     */
    fun showReportMenu(activity: FlipboardActivity, feedItem: FeedItem, section: Section, navFrom: String) {
        // Logs the report tap, then builds a sheet whose rows each lead somewhere else: the
        // off-topic picker, an immediate paywall report, a report dialog, or the infringement
        // submenu.
        val usageEvent = EventFactory.createUsageEvent(
            UsageEvent.EventCategory.item,
            UsageEvent.EventAction.tap_report,
            section,
            feedItem,
            null
        )
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.submit()

        val sheet: ActionSheet = ActionSheet.create(activity)
        // The title is left out when the section hides item reasons or the item is an ad.
        if (!section.hidesItemReason() && feedItem.flintAd == null) {
            sheet.setTitle(R.string.report_inappropriate_title)
        }

        // Off-topic is offered only when the item has related topics; they are converted to
        // TopicEntry, so the submenu needs only an id and a title.
        val reportableTopics =
            feedItem.relatedTopics.map { TopicEntry(it.remoteid, it.title) }
        if (reportableTopics.isNotEmpty()) {
            sheet.addItem(
                R.string.less_like_this_off_topic,
                actionButtonBlock = { actionItemViewHolder ->
                    onOffTopicSelected(
                        activity,
                        feedItem,
                        section,
                        navFrom,
                        reportableTopics,
                        actionItemViewHolder
                    )
                }
            )
        }
        // The paywall row is hidden for items already marked as paywalled.
        if (!feedItem.paywall) {
            sheet.addItem(
                R.string.less_like_this_paywall,
                actionButtonBlock = { actionItemViewHolder ->
                    reportPaywall(
                        feedItem,
                        section,
                        navFrom,
                        actionItemViewHolder
                    )
                }
            )
        }
        sheet.addItem(
            R.string.report_content_type_intrusive_ads,
            actionButtonBlock = { actionItemViewHolder ->
                reportIntrusiveAds(
                    activity,
                    feedItem,
                    section,
                    navFrom,
                    actionItemViewHolder
                )
            }
        )
        sheet.addItem(
            R.string.report_content_type_infringement,
            actionButtonBlock = { actionItemViewHolder ->
                reportInfringement(
                    activity,
                    feedItem,
                    section,
                    navFrom,
                    actionItemViewHolder
                )
            }
        )
        sheet.addItem(
            R.string.report_content_type_offensive,
            actionButtonBlock = { actionItemViewHolder ->
                reportOffensive(
                    activity,
                    feedItem,
                    section,
                    navFrom,
                    actionItemViewHolder
                )
            }
        )
        sheet.addItem(
            R.string.report_content_type_explicit,
            actionButtonBlock = { actionItemViewHolder ->
                reportNsfw(
                    activity,
                    feedItem,
                    section,
                    navFrom,
                    actionItemViewHolder
                )
            }
        )
        sheet.addItem(
            R.string.report_content_type_objectionable,
            actionButtonBlock = { actionItemViewHolder ->
                reportObjectionable(
                    activity,
                    feedItem,
                    section,
                    navFrom,
                    actionItemViewHolder
                )
            }
        )

        // A dismissal logs a report event with success 0 and a null target.
        sheet.setOnDismissListener { di ->
            onReportDismissed(
                feedItem,
                section,
                navFrom,
                di
            )
        }
        sheet.show()
    }

    @JvmStatic
    private fun onOffTopicSelected(
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        reportableTopics: List<TopicEntry>,
        actionItemViewHolder: ActionItemViewHolder
    ) {
        actionItemViewHolder.let {
            showOffTopicMenu(activity, feedItem, section, navFrom, reportableTopics)
        }
    }

    @JvmStatic
    private fun reportPaywall(
        item: FeedItem,
        section: Section,
        navFrom: String,
        actionItemViewHolder: ActionItemViewHolder
    ) {
        actionItemViewHolder.let {
            // The report goes to the item's sectionIdToReportWhenFlagged when it is set, and to
            // the current section otherwise. The request is not awaited, so the REPORT_PAYWALL
            // event triggers the thank-you banner right away.
            val paywallM =
                FlipboardApp.getInstance().getNetwork().getFlapClient()
                    .flagItem(
                        item.socialActivityId, item.sectionIdToReportWhenFlagged
                            ?: section.getSectionId(), item.sourceURL, "paywall"
                    )
            RxUtils.subscribeInBackground(paywallM).subscribeWith(SilentObserver())
            logShowLess(item, section, true, "paywall", null, navFrom)
            FlipboardApp.getInstance().getFeedService().events.post(
                FeedService.FeedServiceEvent(
                    FeedService.FeedEventType.REPORT_PAYWALL, item
                )
            )
        }
    }

    private fun addDisinterestOptions(
        sheet: ActionSheet,
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section,
        navFrom: String
    ) {
        // Only the board branch fills selectedSections, through BoardsTopicConsumer's Remove
        // toggles; in the other branches it stays empty, so no board sections are removed.
        val selectedSections: MutableSet<FeedSectionLink> = LinkedHashSet()
        val topicsToMute: MutableSet<FeedSectionLink> =
            LinkedHashSet()
        val followedSections: MutableSet<Section> =
            LinkedHashSet()
        val selectedTopics: MutableSet<FeedSectionLink> = LinkedHashSet()
        val muteProfile = Ref.BooleanRef()
        val muteDomain = Ref.BooleanRef()
        val version = Ref.IntRef()
        // IntRef starts at 0, so -1 is set explicitly, because -1 is the value every check here
        // treats as "no board version".
        version.element = -1
        val boardId = Ref.ObjectRef<String>()
        val sectionLinks = feedItem.reason?.sectionLinks
        // Example: links [topic T, board B, section S] give hasTopics true, boardLink B and
        // non-board links [T, S]. With a null reason all three are false, null or empty, and the
        // first branch is skipped.
        val hasTopics = sectionLinks?.any { it.feedType == "topic" } == true
        val boardLink: FeedSectionLink? =
            sectionLinks?.firstOrNull { it.feedType == "board" }
        val sectionLinksNonBoards: List<FeedSectionLink> =
            sectionLinks?.filter { it.feedType != "board" } ?: emptyList()

        // Board path: loads the user's boards and moves emissions to the main thread.
        // BoardsTopicConsumer then adds Remove or follow rows and fills version and boardId.
        // doFinally adds the topic and mute rows, so they also appear after an error.
        if (boardLink != null && hasTopics) {
            sheet.setLoading(true)
            val getBoardDetailsMaybe =
                RxUtils.subscribeInBackground(FlipboardApp.getInstance().getNetwork().getUserBoards())
                    .run { RxUtils.observeInBackground(this) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(BoardsTopicConsumer(sheet, version, boardId, sectionLinksNonBoards, boardLink, activity, followedSections, selectedSections))
                    .doFinally(
                        { addTopicAndMuteOptions(
                            // View Context
                            sheet, activity, feedItem,
                            // View state
                            selectedTopics, topicsToMute, sectionLinksNonBoards,
                            version, boardId,
                            // View event watches
                            muteDomain, muteProfile
                        ) }
                    )
            getBoardDetailsMaybe.subscribeWith(SilentObserver())
        } else if (FlipboardApp.getInstance().isBoardsApiEnabled()) {
            sheet.setLoading(true)
            // Boards API path: the section's board info decides, inside BoardsLoadConsumer,
            // whether topic rows offer mute. If the request fails no rows are added, but doFinally
            // still clears the loading state.
            val boardInfoRequest = FlipboardApp.getInstance().getNetwork().getFlapClient().getBoardInfo(section.getBoardId())
            RxUtils
                .subscribeInBackground(boardInfoRequest)
                .run { RxUtils.observeInBackground(this) }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(BoardsLoadConsumer(sheet, boardId, section,
                    version, sectionLinksNonBoards, activity, feedItem, selectedTopics, topicsToMute, followedSections, muteDomain, muteProfile))
                .doFinally { hideLoading(sheet) }
                .subscribeWith(SilentObserver())
        } else {
            // No boards API: rows are added at once, and topic mute controls stay hidden.
            addShowLessOptions(
                sectionLinksNonBoards,
                activity,
                sheet,
                feedItem,
                selectedTopics,
                topicsToMute,
                followedSections,
                muteDomain,
                muteProfile,
                false
            )
        }
        // The listener is set before any load finishes and reads the shared sets and Refs only
        // when submit fires.
        sheet.setSubmitListener { view ->
            submitDisinterest(
                boardId,
                version, selectedSections, topicsToMute, followedSections, selectedTopics, feedItem,
                section, navFrom, muteDomain, muteProfile, sheet, view
            )
        }
    }

    @JvmStatic
    private fun reportIntrusiveAds(
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        actionItemButtonHolder: ActionItemViewHolder
    ) {
        actionItemButtonHolder.let {
            // Passes hideItem false, unlike the other report types, which keep the default of
            // true.
            showReportDialog(
                activity, feedItem, section, navFrom,
                "intrusiveads", "intrusive_ad", false
            )
        }
    }

    @JvmStatic
    internal fun addShowLessOptions(
        sectionLinksNonBoards: List<FeedSectionLink>,
        activity: FlipboardActivity,
        sheet: ActionSheet,
        feedItem: FeedItem,
        selectedTopics: MutableSet<FeedSectionLink>,
        topicsToMute: MutableSet<FeedSectionLink>,
        followedSections: MutableSet<Section>,
        muteDomain: Ref.BooleanRef,
        muteProfile: Ref.BooleanRef,
        isBoardsApiEnabled: Boolean
    ) {
        // Called by BoardsLoadConsumer and by the no-boards path. It adds follow toggles for each
        // non-board link that matches a known section, then related-topic toggles, then the mute
        // row, in that order.
        for (feedSectionLink in sectionLinksNonBoards) {
            addFollowedSectionOption(activity, sheet, followedSections, feedSectionLink)
        }
        addRelatedTopicOptions(
            activity, sheet, feedItem, selectedTopics, topicsToMute,
            sectionLinksNonBoards, isBoardsApiEnabled
        )
        addMuteOption(
            activity,
            sheet,
            feedItem,
            false
        ) { domain: Boolean, profile: Boolean -> storeMuteSelection(muteDomain, muteProfile, domain, profile) }
    }

    @JvmStatic
    private fun reportInfringement(
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        actionItemButtonHolder: ActionItemViewHolder
    ) {
        actionItemButtonHolder.let {
            showInfringementMenu(activity, feedItem, section, navFrom)
        }
    }

    @JvmStatic
    private fun storeMuteSelection(
        muteDomain: Ref.BooleanRef,
        muteProfile: Ref.BooleanRef,
        domainSelected: Boolean,
        profileSelected: Boolean
    ) {
        // Both flags are overwritten, so the last toggle wins; for example, toggling the domain
        // row off stores (false, false).
        muteDomain.element = domainSelected
        muteProfile.element = profileSelected
    }

    @JvmStatic
    private fun reportOffensive(
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        actionItemButtonHolder: ActionItemViewHolder
    ) {
        actionItemButtonHolder.let {
            showReportDialog(activity, feedItem, section, navFrom, "offensive", "offensive")
        }
    }

    @JvmStatic
    internal fun addTopicAndMuteOptions(
        sheet: ActionSheet,
        activity: FlipboardActivity,
        feedItem: FeedItem,
        selectedTopics: MutableSet<FeedSectionLink>,
        topicsToMute: MutableSet<FeedSectionLink>,
        sectionLinksNonBoards: List<FeedSectionLink>,
        version: Ref.IntRef,
        boardId: Ref.ObjectRef<String>,
        muteDomain: Ref.BooleanRef,
        muteProfile: Ref.BooleanRef
    ) {
        // Runs from the board path's doFinally, after BoardsTopicConsumer. It clears loading and
        // turns on topic mute controls only if a board version and id were found.
        sheet.setLoading(false)
        addRelatedTopicOptions(
            activity, sheet, feedItem, selectedTopics, topicsToMute, sectionLinksNonBoards,
            version.element != -1 && boardId.element != null
        )
        addMuteOption(
            activity,
            sheet,
            feedItem,
            false
        ) { domain: Boolean, profile: Boolean -> storeMuteChoice(muteDomain, muteProfile, domain, profile) }
    }

    @JvmStatic
    private fun reportNsfw(
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        actionItemButtonHolder: ActionItemViewHolder
    ) {
        actionItemButtonHolder.let {
            showReportDialog(activity, feedItem, section, navFrom, "nsfw", "nsfw")
        }
    }

    @JvmStatic
    private fun storeMuteChoice(
        muteDomain: Ref.BooleanRef,
        muteProfile: Ref.BooleanRef,
        domainSelected: Boolean,
        profileSelected: Boolean
    ) {
        muteDomain.element = domainSelected
        muteProfile.element = profileSelected
    }

    @JvmStatic
    private fun reportObjectionable(
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        actionItemButtonHolder: ActionItemViewHolder
    ) {
        actionItemButtonHolder.let {
            showReportDialog(activity, feedItem, section, navFrom, "objectionable", "objectionable")
        }
    }

    @JvmStatic
    private fun hideLoading(sheet: ActionSheet) {
        sheet.setLoading(false)
    }

    @JvmStatic
    private fun onReportDismissed(feedItem: FeedItem, section: Section, navFrom: String, di: DialogInterface?) {
        logReport(feedItem, section, false, null, navFrom)
    }

    @JvmStatic
    private fun submitDisinterest(
        boardId: Ref.ObjectRef<String>,
        version: Ref.IntRef,
        selectedSections: Set<FeedSectionLink>,
        topicsToMute: Set<FeedSectionLink>,
        followedSections: Set<Section>,
        selectedTopics: Set<FeedSectionLink>,
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        muteDomain: Ref.BooleanRef,
        muteProfile: Ref.BooleanRef,
        sheet: ActionSheet,
        view: View?
    ) {
        // Removed from any boards
        val id = boardId.element
        // The board is updated only when a board version and id were loaded and there is something
        // to remove or exclude; the loaded version is sent with the change.
        if (version.element != -1 && id != null) {
            val removeFromFeed = selectedSections.map { it.remoteid }
            val addExclusions = topicsToMute.map { it.remoteid }
            if (removeFromFeed.isNotEmpty() || addExclusions.isNotEmpty()) {
                FlipboardApp.getInstance().getNetwork().getFlapClient()
                    .updateBoardRemoveSectionsAndAddExclusions(id, removeFromFeed, addExclusions, version.element)
                    .run { RxUtils.subscribeInBackground(this) }
                    .subscribeWith(SilentObserver())
            }
        }
        // Each section toggled in a follow row is unfollowed, passing its ad metric unfollow value
        // when it has one.
        for (followedSection in followedSections) {
            FlipboardApp.getInstance().getFeedService().unfollowSection(
                followedSection,
                true,
                navFrom,
                followedSection.getAdMetricValues()?.unfollow,
                null
            )
        }
        // One negative preference is sent per selected topic, scoped to the current section and
        // stamped with the current time in seconds.
        for (topic in selectedTopics) {
            // Example: a clock reading of 5,250 ms is sent as 5, because integer division drops
            // the remainder.
            FlipboardApp.getInstance().getNetwork().getFlapClient()
                .negativePreferences("topic", topic.remoteid, section.getSectionId(), System.currentTimeMillis() / 1000, false)
                .run { RxUtils.subscribeInBackground(this) }
                .subscribeWith(SilentObserver())
        }
        val topicsSnowplow =
            selectedTopics.joinToString(",") { it.title }
        // This is logged even when no topic was picked, with success 0 and an empty target.
        logShowLess(feedItem, section, selectedTopics.isNotEmpty(), "not_interesting", topicsSnowplow, navFrom)
        if (muteDomain.element) {
            logShowLess(feedItem, section, true, "mute_domain", null, navFrom)
            FlipboardApp.getInstance().getFeedService().muteDomain(feedItem)
        }
        if (muteProfile.element) {
            muteAuthor(feedItem, section, navFrom)
        }
        // A url negative preference for the item is sent on every submit, on the io scheduler,
        // whatever else was chosen.
        FlipboardApp.getInstance().getNetwork().getFlapClient()
            .negativePreferences("url", feedItem.sourceURL, section.getSectionId(), System.currentTimeMillis() / 1000, false)
            .subscribeOn(Schedulers.io())
            .run { subscribeWith(SilentObserver()) }
        // Posting DISINTEREST makes FeedEventConsumer show the thank-you banner; the sheet is
        // dismissed last.
        FlipboardApp.getInstance().getFeedService().events.post(
            FeedService.FeedServiceEvent(
                FeedService.FeedEventType.DISINTEREST, feedItem
            )
        )
        sheet.dismiss()
    }

    /**
     * Create a menu item view that toggles between unSelectedResId/selectedResId text when touched
     */
    internal fun createToggleItemView(
        activity: FlipboardActivity,
        actionSheet: ActionSheet,
        nameText: CharSequence,
        unSelectedResId: Int,
        selectedResId: Int,
        showMuteWithLess: Boolean = false,
        actionButtonClicked: (Boolean) -> Unit,
        muteButtonClicked: ((Boolean) -> Unit)? = null
    ): View {
        // Each call inflates a new row. The row's selected state is the only record of the toggle,
        // and the callbacks receive the new state on every tap.
        val view = actionSheet.inflate(R.layout.item_action_topic_disinterest_submenu_list_item)
        val topicSelectedText = view.findViewById<TextView>(R.id.topic_name)
        topicSelectedText.text = nameText
        val topicMuteText = view.findViewById<TextView>(R.id.item_action_topic_disinterest_topic_mute)
        // The mute control needs both the app-level boards API flag and the caller's
        // showMuteWithLess; otherwise it is removed from the layout.
        if (FlipboardApp.getInstance().isBoardsApiEnabled() && showMuteWithLess) {
            topicMuteText.setOnClickListener {
                onMuteToggleClicked(topicMuteText, activity, muteButtonClicked, it)
            }
            topicMuteText.visibility = View.VISIBLE
        } else {
            topicMuteText.visibility = View.GONE
        }

        // The select label starts as unSelectedResId and swaps on each tap in
        // onSelectToggleClicked.
        val topicSelectText = view.findViewById<TextView>(R.id.topic_select)
        topicSelectText.setText(unSelectedResId)
        topicSelectText.setOnClickListener {
            onSelectToggleClicked(
                view,
                topicSelectedText,
                activity,
                topicSelectText,
                selectedResId,
                unSelectedResId,
                actionButtonClicked,
                it
            )
        }
        return view
    }

    internal fun addFollowedSectionOption(
        activity: FlipboardActivity,
        actionSheet: ActionSheet,
        followedSections: MutableSet<Section>,
        feedSectionLink: FeedSectionLink,
    ) {
        // A link that matches no section held by the feed service gets no row, so only those
        // sections can be queued for unfollow.
        val section =
            FlipboardApp.getInstance().getFeedService().sections
                .firstOrNull { it.getSectionId() == feedSectionLink.remoteid }
        if (section != null) {
            var displayName: CharSequence = feedSectionLink.title
            // Topic sections get their titles passed through formatTopicTitle; other sections show
            // the link title as is.
            if (section.isTopic()) {
                displayName = TextFormatter.formatTopicTitle(displayName)
            }
            actionSheet.addView(
                createToggleItemView(
                    activity,
                    actionSheet,
                    displayName,
                    R.string.unfollow_button,
                    R.string.social_button_follow,
                    false,
                    actionButtonClicked = { followed: Boolean ->
                        if (followed) {
                            // The first tap queues the section for unfollow at submit; a second
                            // tap removes it from the queue.
                            followedSections.add(section)
                        } else {
                            followedSections.remove(section)
                        }
                    }
                )
            )
        }
    }

    @JvmStatic
    private fun onMuteToggleClicked(
        topicMuteText: TextView,
        activity: FlipboardActivity,
        muteButtonClicked: ((Boolean) -> Unit)?,
        clickedView: View
    ) {
        clickedView.let {
            // Flips its own selected state apart from the row's select toggle, so a topic can be
            // muted without being marked show less; it reports the new state when a callback was
            // given.
            topicMuteText.isSelected = !topicMuteText.isSelected
            topicMuteText.text = activity.getString(
                if (topicMuteText.isSelected) R.string.unmute
                else R.string.hide_confirm_button
            )
            muteButtonClicked?.invoke(topicMuteText.isSelected)
        }
    }

    private fun addMuteOption(
        activity: FlipboardActivity,
        actionSheet: ActionSheet,
        feedItem: FeedItem,
        asAction: Boolean,
        actionButtonClicked: (Boolean, Boolean) -> Unit
    ) {
        // Domain mute comes first: an item that can be muted gets a domain row, and only otherwise
        // is an author row tried.
        if (feedItem.canMute) {
            val muteTitle = Strings.format(activity.getString(R.string.less_like_this_mute_domain, feedItem.sourceDomain))
            // asAction true adds a one-tap row; false adds a toggle whose state is applied later,
            // at submit.
            if (asAction) {
                actionSheet.addTextItem(
                    text = muteTitle,
                    drawable = ThemeUtils.getDrawable(activity, R.drawable.ic_mute),
                    actionButtonBlock = { actionItemViewHolder ->
                        onMuteDomainClicked(
                            actionButtonClicked,
                            actionItemViewHolder
                        )
                    }
                )
            } else {
                actionSheet.addView(
                    createToggleItemView(
                        activity = activity,
                        actionSheet = actionSheet,
                        nameText = muteTitle,
                        unSelectedResId = R.string.hide_confirm_button,
                        selectedResId = R.string.unmute,
                        showMuteWithLess = false,
                        actionButtonClicked = { muteButtonClicked: Boolean ->
                            onMuteDomainToggled(
                                actionButtonClicked,
                                muteButtonClicked
                            )
                        }
                    )
                )
            }
        } else {
            // The author name comes from the item itself when it has a display name, a service and
            // a username or user id. Otherwise it comes from the author section link under the
            // same checks. With neither, no mute row is added.
            val hasUsernameOnFeedItem = (feedItem.authorDisplayName != null
                    && feedItem.service != null
                    && (feedItem.authorUsername != null || feedItem.userid != null))
            val author = feedItem.authorDisplayName.takeIf { hasUsernameOnFeedItem }
                ?: feedItem.authorSectionLink?.takeIf { sl: FeedSectionLink ->
                    (sl.authorDisplayName != null
                            && sl.service != null
                            && (sl.authorUsername != null || sl.userID != null))
                }?.authorDisplayName
            if (author != null) {
                val muteTitle = activity.getString(R.string.less_like_this_mute_domain, author)
                if (asAction) {
                    actionSheet.addTextItem(
                        text = muteTitle,
                        drawable = ThemeUtils.getDrawable(activity, R.drawable.ic_mute),
                        actionButtonBlock = { actionButtonViewHolder ->
                            onMuteAuthorClicked(
                                actionButtonClicked,
                                actionButtonViewHolder
                            )
                        }
                    )
                } else {
                    actionSheet.addView(
                        createToggleItemView(
                            activity = activity,
                            actionSheet = actionSheet,
                            nameText = muteTitle,
                            unSelectedResId = R.string.hide_confirm_button,
                            selectedResId = R.string.unmute,
                            showMuteWithLess = false,
                            actionButtonClicked = { muteSelected ->
                                onMuteAuthorToggled(
                                    actionButtonClicked,
                                    muteSelected
                                )
                            }
                        )
                    )
                }
            }
        }
    }

    @JvmStatic
    private fun onSelectToggleClicked(
        view: View,
        topicSelectedText: TextView,
        activity: FlipboardActivity,
        topicSelectText: TextView,
        selectedResId: Int,
        unSelectedResId: Int,
        actionButtonClicked: (Boolean) -> Unit,
        clickedView: View,
    ) {
        clickedView.let {
            // Example: the first tap selects the row, turns the name brand red, shows
            // selectedResId and calls back with true; a second tap reverses all three and calls
            // back with false.
            val nowSelected = view.isSelected.not()
            view.isSelected = nowSelected
            topicSelectedText.setTextColor(
                if (nowSelected) {
                    ThemeUtils.getColor(activity, R.color.brand_red)
                } else {
                    ThemeUtils.getThemeColor(activity, R.attr.textPrimary)
                },
            )
            topicSelectText.text = activity.resources.getString(
                if (nowSelected) { selectedResId } else { unSelectedResId },
            )
            actionButtonClicked(view.isSelected)
        }
    }

    @JvmStatic
    private fun onMuteDomainClicked(
        actionButtonClicked: (Boolean, Boolean) -> Unit,
        actionItemButtonHolder: ActionItemViewHolder
    ) {
        actionItemButtonHolder.let {
            // (true, false) means mute the domain only; onMuteAuthorClicked sends (false, true).
            actionButtonClicked(true, false)
        }
    }

    @JvmStatic
    private fun onMuteDomainToggled(
        actionButtonClicked: (Boolean, Boolean) -> Unit,
        muteButtonClicked: Boolean
    ) {
        actionButtonClicked(muteButtonClicked, false)
    }

    @JvmStatic
    private fun openSectionLink(activity: FlipboardActivity, navFrom: String, vsl: ValidSectionLink) {
        // Used by tappable header links; it opens the tapped section with the menu's navFrom.
        SectionLauncher.from(vsl).launch(
            activity,
            navFrom,
        )
    }

    @JvmStatic
    private fun onMuteAuthorClicked(
        actionButtonClicked: (Boolean, Boolean) -> Unit,
        actionItemButtonHolder: ActionItemViewHolder
    ) {
        actionItemButtonHolder.let {
            actionButtonClicked(false, true)
        }
    }

    private fun muteAuthor(feedItem: FeedItem, section: Section, navFrom: String) {
        // Uses a link built from the item's own fields when the item has a service and a username
        // or user id. Otherwise it uses the item's author section link, which may be null.
        var authorLink: FeedSectionLink? = null
        if (feedItem.service != null && (feedItem.authorUsername != null || feedItem.userid != null)) {
            authorLink = FeedSectionLink()
            authorLink.userID = feedItem.userid
            authorLink.username = feedItem.authorUsername
            authorLink.title = feedItem.authorDisplayName
            authorLink.service = feedItem.service
        } else {
            authorLink = feedItem.authorSectionLink
        }

        if (authorLink != null) {
            FlipboardApp.getInstance().getFeedService()
                .muteAuthor(authorLink)

            // The author's own section is looked up only when a user id is present; if that
            // section is found and followed, it is unfollowed as well as muted.
            if (authorLink.userID != null) {
                val authorSection = FlipboardApp.getInstance().getFeedService()
                    .findSection(Section.sectionIdForUserId(authorLink.userID, authorLink.service))
                if (authorSection != null && authorSection.isFollowing()) {
                    FlipboardApp.getInstance().getFeedService()
                        .unfollowSection(
                            authorSection,
                            true,
                            navFrom,
                            null,
                            null
                        )
                }
            }
            // This is logged only when an author link existed; with none, nothing is muted or
            // logged.
            logShowLess(feedItem, section, true, "mute_profile", null, navFrom)
        }
    }

    @JvmStatic
    private fun onMuteAuthorToggled(
        actionButtonClicked: (Boolean, Boolean) -> Unit,
        muteSelected: Boolean
    ) {
        // Domain is always false here; the toggle state goes to the profile flag.
        actionButtonClicked(false, muteSelected)
    }

    private fun showReportDialog(
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        type: String,
        usageType: String,
        hideItem: Boolean = true
    ) {
        // type is handed to the report dialog, while usageType is what submit and cancel log as
        // the target.
        val onSubmitClicked = View.OnClickListener { view: View ->
            onReportSubmitted(
                feedItem, section,
                usageType, navFrom, view
            )
        }
        val onCancelClicked = View.OnClickListener { view: View ->
            onReportCancelled(
                feedItem, section,
                usageType, navFrom, view
            )
        }
        // Submit and cancel in the dialog each log a report event, with success 1 or 0.
        ItemActionUtil.Report.show(
            activity,
            section,
            feedItem,
            type,
            hideItem,
            onSubmitClicked,
            onCancelClicked,
        )
    }

    private fun addRelatedTopicOptions(
        activity: FlipboardActivity,
        actionSheet: ActionSheet,
        feedItem: FeedItem,
        selectedTopics: MutableSet<FeedSectionLink>,
        topicsToMute: MutableSet<FeedSectionLink>,
        sectionLinksNonBoards: List<FeedSectionLink>,
        isBoardsApiEnabled: Boolean
    ) {
        // Related topics already shown as section links are skipped by remote id, so a topic never
        // gets both a follow row and a show-less row. Example: links [T1] and related topics [T1,
        // T2] give one row, for T2.
        feedItem.relatedTopics
            .filterNot { fs -> sectionLinksNonBoards.any { it.remoteid == fs.remoteid } }
            .forEach { sl ->
                actionSheet.addView(
                    createToggleItemView(
                        activity = activity,
                        actionSheet = actionSheet,
                        nameText = sl.title.let { TextFormatter.formatTopicTitle(it) },
                        unSelectedResId = R.string.tune_show_less,
                        selectedResId = R.string.undo_button,
                        showMuteWithLess = isBoardsApiEnabled,
                        actionButtonClicked = { selectedTopic: Boolean ->
                            toggleSelectedTopic(
                                selectedTopics,
                                sl,
                                selectedTopic
                            )
                        },
                        muteButtonClicked = { topicToMute: Boolean ->
                            toggleTopicToMute(
                                topicsToMute,
                                sl,
                                topicToMute
                            )
                        }
                    )
                )
            }
    }

    @JvmStatic
    private fun toggleSelectedTopic(
        selectedTopics: MutableSet<FeedSectionLink>,
        sl: FeedSectionLink,
        selectedTopic: Boolean
    ) {
        if (selectedTopic) {
            selectedTopics.add(sl)
        } else {
            selectedTopics.remove(sl)
        }
    }

    @JvmStatic
    private fun onReportSubmitted(feedItem: FeedItem, section: Section, reportType: String, navFrom: String, view: View) {
        logReport(feedItem, section, true, reportType, navFrom)
    }

    @JvmStatic
    private fun toggleTopicToMute(
        topicsToMute: MutableSet<FeedSectionLink>,
        sl: FeedSectionLink,
        topicToMute: Boolean
    ) {
        if (topicToMute) {
            topicsToMute.add(sl)
        } else {
            topicsToMute.remove(sl)
        }
    }

    @JvmStatic
    private fun onReportCancelled(feedItem: FeedItem, section: Section, reportType: String, navFrom: String, view: View) {
        logReport(feedItem, section, false, reportType, navFrom)
    }

    fun logShowLess(
        feedItem: FeedItem,
        section: Section,
        success: Boolean,
        method: String,
        targetId: String?,
        navFrom: String?
    ) {
        val usageEvent = EventFactory.createUsageEvent(
            UsageEvent.EventCategory.item,
            UsageEvent.EventAction.show_less,
            section,
            feedItem,
            null
        )
        // success is stored as 1 or 0, and target_id is set only for a non-empty value, so an
        // empty joined topic list leaves it unset.
        usageEvent.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
        usageEvent.set(UsageEvent.CommonEventData.method, method)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        if (!targetId.isNullOrEmpty()) {
            usageEvent.set(UsageEvent.CommonEventData.target_id, targetId)
        }
        usageEvent.submit()
    }

    private fun logReport(feedItem: FeedItem, section: Section, success: Boolean, reportType: String?, navFrom: String) {
        val usageEvent = EventFactory.createUsageEvent(
            UsageEvent.EventCategory.item,
            UsageEvent.EventAction.report,
            section,
            feedItem,
            null
        )
        usageEvent.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        // Unlike logShowLess, target_id is set even when reportType is null, as on dismissal.
        usageEvent.set(UsageEvent.CommonEventData.target_id, reportType)
        usageEvent.submit()
    }

    private fun showInfringementMenu(activity: FlipboardActivity, feedItem: FeedItem, section: Section, navFrom: String) {
        // Each of the two rows logs a report and opens the matching legal page from the API
        // config; a dismissal logs an unsuccessful report with no target.
        val sheet: ActionSheet = ActionSheet.create(activity)
        sheet.addItem(
            R.string.report_content_type_infringement_copyright,
            actionButtonBlock = { actionItemViewHolder ->
                reportCopyright(
                    feedItem,
                    section,
                    navFrom,
                    activity,
                    actionItemViewHolder
                )
            }
        )
        sheet.addItem(
            R.string.report_content_type_infringement_ip,
            actionButtonBlock = { actionItemViewHolder ->
                reportTrademark(
                    feedItem,
                    section,
                    navFrom,
                    activity,
                    actionItemViewHolder
                )
            }
        )

        sheet.setOnDismissListener { di ->
            onInfringementDismissed(
                feedItem,
                section,
                navFrom,
                di
            )
        }
        sheet.show()
    }

    @JvmStatic
    private fun reportCopyright(
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        activity: FlipboardActivity,
        actionItemViewHolder: ActionItemViewHolder
    ) {
        actionItemViewHolder.let {
            // The report is logged as a success before the legal page opens; nothing is sent to
            // the server from here.
            logReport(feedItem, section, true, "infringe_copyright", navFrom)
            ItemOpener.openLegalPage(
                activity,
                activity.getString(R.string.legal_web_page_copyright),
                FlapApiService.getConfig().copyrightUrl,
                navFrom
            )
        }
    }

    @JvmStatic
    private fun reportTrademark(
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        activity: FlipboardActivity,
        actionItemViewHolder: ActionItemViewHolder
    ) {
        actionItemViewHolder.let {
            logReport(feedItem, section, true, "infringe_ip", navFrom)
            ItemOpener.openLegalPage(
                activity,
                activity.getString(R.string.legal_web_page_trademark),
                FlapApiService.getConfig().trademarkUrl,
                navFrom
            )
        }
    }

    @JvmStatic
    private fun onInfringementDismissed(feedItem: FeedItem, section: Section, navFrom: String, di: DialogInterface?) {
        logReport(feedItem, section, false, null, navFrom)
    }

    /**
     * Observe feed events relevant to the item menu and show a feedback banner for them
     * @param contentView view to anchor the banner display to
     * @param activity current activity instance
     * @return disposable for the feedService event subscription
     */
    fun observeFeedEvents(activity: FlipboardActivity, contentView: View): Disposable {
        val feedService = FlipboardApp.getInstance().getFeedService()
        // ActivityBinding ties the subscription to the activity; the caller keeps the returned
        // Disposable to end it sooner.
        return ActivityBinding.bind(feedService.events.observe(), activity)
            .subscribe(FeedEventConsumer(contentView, activity, feedService))

    }

    /**
     * Get header text for item action menu
     * @return CharSequence for the menu header text,
     * may contain tappable section links
     */
    fun getHeaderText(
        activity: FlipboardActivity,
        item: FeedItem,
        section: Section,
        navFrom: String
    ): CharSequence? {
        // Returns null when the section hides reasons or the item is an ad, so the caller shows no
        // header.
        return if (!(section.hidesItemReason() || item.flintAd != null)) {
            // The item's own reason comes first, with the section meta reason as fallback; a
            // reason without text yields null.
            val explanation = item.reason ?: section.getMeta().reason
            explanation?.run {
                text?.let { text ->
                    val validSectionLinks = sectionLinks
                        ?.mapNotNull { it.toValidSectionLink() }

                    TextFormatter.formatReasonText(
                        text = text,
                        sectionLinks = validSectionLinks,
                        linkColor = ThemeUtils.getThemeColor(activity, R.attr.textPrimary),
                        imageList = null,
                        showTopics = true
                    ) {
                        openSectionLink(activity, navFrom, it)
                    }
                }
            }
        } else {
            null
        }
    }

    /**
     * Show a "show less" bottom sheet menu for feedItem
     */
    fun showShowLessMenu(activity: FlipboardActivity, feedItem: FeedItem, section: Section, headerText: CharSequence?, navFrom: String) {
        val usageEvent = EventFactory.createUsageEvent(
            UsageEvent.EventCategory.item,
            UsageEvent.EventAction.tap_show_less,
            section,
            feedItem,
            null
        )
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.submit()

        // When the section supports the newer sheet and the experiment is on, that sheet replaces
        // this one and the method returns, so none of the listeners below are set.
        if (section.supportsShowLessSheet() && ShowLessExperiment.isEnabled()) {
            ShowLessSheet.show(activity, feedItem, section, navFrom)
            return
        }

        val sheet: ActionSheet = ActionSheet.create(activity)
        if (headerText != null) {
            sheet.setHeader(headerText)
        }
        // This is the same gate as the overflow's show-less row without canMute; when it fails,
        // only the mute row is offered.
        if (FlipboardApp.getInstance().isShowLessTopicsEnabled() && section.isShowLessEligible()) {
            addDisinterestOptions(sheet, activity, feedItem, section, navFrom)
        } else {
            val muteDomain = Ref.BooleanRef()
            val muteProfile = Ref.BooleanRef()
            // Mute-only fallback: the toggle fills these two Refs, and submit applies them through
            // onShowLessSubmit.
            addMuteOption(
                activity, sheet, feedItem, asAction = false,
                actionButtonClicked = { domain, profile -> recordMuteSelection(muteDomain, muteProfile, domain, profile) })
            sheet.setSubmitListener { view ->
                onShowLessSubmit(
                    muteDomain,
                    feedItem,
                    section,
                    navFrom,
                    muteProfile,
                    sheet,
                    view
                )
            }
        }
        sheet.setOnDismissListener { di ->
            onShowLessDismissed(
                feedItem,
                section,
                navFrom,
                di
            )
        }
        sheet.show()
    }

    @JvmStatic
    private fun recordMuteSelection(
        muteDomain: Ref.BooleanRef,
        muteProfile: Ref.BooleanRef,
        domainSelected: Boolean,
        profileSelected: Boolean
    ) {
        muteDomain.element = domainSelected
        muteProfile.element = profileSelected
    }

    /**
     * An id and title pair for the off-topic menu: title() goes into the logged target, and
     * remoteId() into each flag request.
     */
    class TopicEntry(remoteId: String, title: String) {
        private val remoteId: String = remoteId
        private val title: String = title

        fun remoteId(): String = remoteId

        fun title(): String = title
    }
}
