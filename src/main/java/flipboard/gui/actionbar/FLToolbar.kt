/*
 * Custom app bar that themes itself from an inverted flag, adds optional header views picked by a
 * bit mask, and builds a per-item social action menu. Setup runs in a fixed order: the constructor
 * wraps the context in a theme before calling super, the init block reads XML attributes, and
 * initialize wires navigation, header views and colours. Every menu click goes through one
 * internal listener, which asks a list of registered listeners, newest first, until one returns
 * true. setupMenu rebuilds the menu for a feed item and replaces the previous item's click
 * listener and like-state observer. dispatchDraw paints an optional divider along the bottom edge.
 */
package flipboard.gui.actionbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.annotation.StyleRes
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat
import com.google.android.gms.ads.MobileAds
import common.CollectionUtil
import common.MutableLazy
import flipboard.core.R
import flipboard.gui.FLBusyView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.SocialStrings
import flipboard.gui.board.PersonalizeSheet
import flipboard.gui.section.ActionContext
import flipboard.gui.section.CommentAction
import flipboard.gui.section.FlipAction
import flipboard.gui.section.LikeAction
import flipboard.gui.section.ShareAction
import flipboard.gui.section.SocialActions
import flipboard.gui.section.ItemActionMenu
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.preference.FLPreferenceActivity
import flipboard.service.ApiClient
import flipboard.service.FlipboardApp as AppManager
import flipboard.service.Prefs
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageDownloader
import flipboard.util.ItemActionUtil
import header.SectionHeaderBuilder
import personalize.PersonalizeHelper
import theme.ThemeUtils
import analytics.EventFactory
import app.ads.AttributionTextBuilder
import ui.SaveImageSupport
import util.UsageHelper
import app.ads.UserAgentFormatter
import util.findActivity

/**
 * createThemedContext runs before the Toolbar super constructor, so the chosen theme already
 * applies while Toolbar reads its own styling.
 */
class FLToolbar(context: Context, attrs: AttributeSet) : Toolbar(createThemedContext(context, attrs, 0), attrs) {
    companion object {
        /**
         * Ids from the social_actions menu resource, matched in handleSocialMenuItem and removed
         * by setupMenu when the item does not allow the action.
         */
        private val MENU_LIKE_ID = R.id.menu_like
        private val MENU_COMMENT_ID = R.id.menu_comment
        private val MENU_SHARE_SYSTEM_ID = R.id.menu_share_system
        private val MENU_FLIP_ID = R.id.menu_flip
        /**
         * JvmField exposes this as a static field to Java callers, unlike the private ids around
         * it.
         */
        @JvmField
        val MENU_SAVE_IMAGE_ID = R.id.menu_save_image
        private val MENU_VIEW_ON_WEB_ID = R.id.menu_view_on_web
        private val MENU_SHOW_LESS_ID = R.id.menu_show_less_like_this
        private val MENU_REPORT_ID = R.id.menu_report
        private val MENU_MARK_UNREAD_ID = R.id.menu_mark_unread

        /**
         * Wrap-content width, full height, centered. setCustomTitleView uses these params.
         */
        private val DEFAULT_LAYOUT_PARAMS = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER)

        /**
         * The theme depends only on the XML inverted attribute. In readAttributes, isInverted is
         * also forced true in night mode, so the two can differ.
         */
        private fun createThemedContext(context: Context, attrs: AttributeSet, defStyleAttr: Int): Context {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.FLToolbar, defStyleAttr, 0)
            val isInverted = typedArray.getBoolean(R.styleable.FLToolbar_inverted, false)
            typedArray.recycle()
            val themeResId = if (isInverted) R.style.FLToolbar_Inverted else R.style.FLToolbar_Regular
            return ContextThemeWrapper(context, themeResId)
        }

        /**
         * Shared by instance code and CommentaryObserver to find the like item.
         */
        fun getLikeMenuId(): Int = MENU_LIKE_ID
    }

    /**
     * Each optional view is created in addHeaderViews only when its bit is set in contentViews.
     * Otherwise it stays null, and the public methods that touch it do nothing.
     */
    private var followButton: FollowButton? = null
    private var personalizeButton: ImageView? = null
    private var sectionHeaderView: TextView? = null
    private var titleTextView: FLTextView? = null
    private var loadingIndicatorView: FLBusyView? = null
    private var customTitleView: View? = null

    /**
     * Drives setupNavigation: when true the navigation slot shows a tinted back arrow, otherwise
     * it has no icon.
     */
    var isHomeEnabled = false
        private set

    private var showFlipboardLogo = false
    

    /**
     * Assigning this after construction affects only colours computed afterwards, such as menu
     * tints and like icons. Views already created keep their colours.
     */
    var isInverted = false

    private var titleText: String? = null

    /**
     * Bit mask read from XML: 1 title, 2 follow button, 4 loading indicator, 8 personalize button.
     * For example, 5 creates the title and the loading indicator.
     */
    private var contentViews = 0

    private var dividerEnabled = false
    private var dividerInsets: Int = context.resources.getDimensionPixelSize(R.dimen.container_margin)
    /**
     * -1 means unset, and applyInvertedColors then replaces it with defaultDividerColor. As an
     * ARGB int, -1 is also opaque white, so an explicit white attribute is treated as unset.
     */
    private var dividerColor = -1

    /**
     * -1 means none, which makes addHeaderViews apply its built-in colour, size, font and
     * autosizing to the title.
     */
    @StyleRes
    private var titleTextAppearance = -1

    private var usagePartnerId: String? = null

    /**
     * Used as both the width and the height of the loading indicator.
     */
    private var busyViewSize: Int by MutableLazy {
        resources.getDimensionPixelSize(R.dimen.fltoolbar_busyview_size)
    }

    /**
     * Asked in order by menuItemClickListener. addMenuClickListener inserts at index 0, so the
     * most recently added listener is asked first.
     */
    private val menuClickListeners = mutableListOf<OnMenuItemClickListener>()

    // What the last setupMenu registered for its item, replaced by the next one
    private var rootItemAttachListener: RootItemAttachListener? = null
    /**
     * Listener for the item of the latest setupMenu. It is removed before the next one is added,
     * so clicks never reach a listener bound to an earlier item.
     */
    private var socialMenuClickListener: OnMenuItemClickListener? = null

    // Offers the click to each registered listener until one handles it.
    private val menuItemClickListener = OnMenuItemClickListener { item ->
        menuClickListeners.any { it.onMenuItemClick(item) }
    }

    /**
     * Removes any earlier custom view first, so at most one custom title view is attached.
     */
    private fun replaceCustomTitleView(customView: View, layoutParams: ViewGroup.LayoutParams) {
        removeCustomTitleView()
        customTitleView = customView
        addView(customView, layoutParams)
    }

    /**
     * Recomputed on every read, so it follows the current isInverted value.
     */
    private val defaultDividerColor: Int
        get() {
            val separatorColorId = if (isInverted) R.color.separator_inverted else R.color.separator
            return ThemeUtils.getColor(context, separatorColorId)
        }

    private fun removeCustomTitleView() {
        customTitleView?.let {
            removeView(it)
        }
        customTitleView = null
    }

    /**
     * loadingIndicator uses this to fail fast when bit 4 was not set.
     */
    private val hasLoadingIndicator: Boolean
        get() = loadingIndicatorView != null

    

    /**
     * Thickness of the divider. dispatchDraw subtracts it from the bottom edge.
     */
    private val dividerHeight: Int = resources.getDimensionPixelSize(R.dimen.package_divider_height)
    /**
     * Must be initialised above the init block, because readAttributes calls setDividerEnabled,
     * which writes this paint's colour.
     */
    private val dividerPaint = Paint()

    /**
     * readAttributes must run first: initialize reads isHomeEnabled, the logo flag, contentViews
     * and isInverted.
     */
    init {
        readAttributes(attrs)
        initialize()
    }

    /**
     * Removes the like item entirely and moves every remaining item into the overflow menu. Used
     * in logo mode so the centered logo view has room.
     */
    private fun hideMenuActions() {
        val toolbarMenu = getMenu()
        toolbarMenu.removeItem(getLikeMenuId())
        val size = toolbarMenu.size()
        for (i in 0 until size) {
            toolbarMenu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
    }

    /**
     * invalidate schedules a redraw so dispatchDraw repaints the divider in the new colour.
     */
    private fun applyDividerColor() {
        dividerPaint.color = dividerColor
        invalidate()
    }

    /**
     * Installs the internal dispatcher as Toolbar's only click listener (see
     * setOnMenuItemClickListener). The base handler added here is the first in the list, so every
     * listener added later is asked before it.
     */
    fun initialize() {
        setOnMenuItemClickListener(menuItemClickListener)

        setupNavigation()
        addHeaderViews()
        applyInvertedColors()

        // Handles home and the two debug ids and returns false for any other id, so the click
        // passes to the next listener.
        addMenuClickListener { item ->
            when (item.itemId) {
                android.R.id.home -> {
                    findActivity(this).goBack()
                    true
                }
                R.id.debug_report_bug -> {
                    findActivity(this).reportBug(null, null)
                    true
                }
                R.id.debug_settings -> {
                    FLPreferenceActivity.start(context)
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Decodes the contentViews bits and adds each requested view. The views are added in this
     * order: follow button, loading indicator, title, personalize button.
     */
    private fun addHeaderViews() {
        val contentInsetValue = getContentInsetStart()
        val hasFollowButton = (contentViews and 2) == 2
        val hasTitle = (contentViews and 1) == 1
        val hasLoadingIndicator = (contentViews and 4) == 4
        val hasPersonalizeButton = (contentViews and 8) == 8
        // No follow button is created in read-only mode, so setSection and
        // setFollowButtonVisibility then do nothing.
        if (hasFollowButton && !AppManager.instance.isReadOnly()) {
            val activity = findActivity(this)
            val followButton = FollowButton(activity)
            followButton.setInverted(isInverted)
            val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL)
            layoutParams.marginEnd = getResources().getDimensionPixelSize(R.dimen.spacing_12)
            addView(followButton, layoutParams)
            this.followButton = followButton
        }
        if (hasLoadingIndicator) {
            val activity = findActivity(this)
            val loadingIndicatorView = FLBusyView(activity)
            loadingIndicatorView.visibility = GONE
            loadingIndicatorView.id = R.id.loading_indicator_spinner
            val layoutParams = LayoutParams(busyViewSize, busyViewSize, Gravity.START or Gravity.CENTER_VERTICAL)
            // Top and bottom margins reuse the start content inset, which keeps the spinner inset
            // from the bar's edges by the same amount.
            layoutParams.setMargins(0, contentInsetValue, 0, contentInsetValue)
            addView(loadingIndicatorView, layoutParams)
            this.loadingIndicatorView = loadingIndicatorView
        }
        if (hasTitle) {
            val titleView = FLTextView(getContext())
            // A title text appearance from XML replaces all of the default styling below,
            // autosizing included.
            if (titleTextAppearance != -1) {
                TextViewCompat.setTextAppearance(titleView, titleTextAppearance)
            } else {
                titleView.setTextColor(ThemeUtils.getColor(context, if (isInverted) R.color.white else R.color.true_black))
                titleView.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.header_title_fltoolbar))
                titleView.setMaxLines(2)
                // Skips loading the font in the layout editor preview, where isInEditMode returns
                // true.
                if (!isInEditMode()) {
                    titleView.setTypeface(ResourcesCompat.getFont(getContext(), com.flipboard.ui.core.R.font.fakt_flipboard_medium))
                }
                // Uniform autosizing shrinks the text from the normal title size down to the min
                // dimension in 1 px steps, so up to two lines fit.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    titleView,
                    resources.getDimensionPixelSize(R.dimen.header_title_fltoolbar_min),
                    resources.getDimensionPixelSize(R.dimen.header_title_fltoolbar),
                    1,
                    TypedValue.COMPLEX_UNIT_PX
                )
            }
            addView(titleView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            this.titleTextView = titleView
            // Called after titleTextView is assigned, because the overridden setTitle writes only
            // into that view.
            setTitle(titleText)
        }
        if (hasPersonalizeButton) {
            // Inflated without attaching and then added with Toolbar LayoutParams, which place it
            // at the end and vertically centered.
            personalizeButton = LayoutInflater.from(getContext()).inflate(R.layout.personalize_button, this, false) as ImageView
            val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL)
            addView(personalizeButton, layoutParams)
        }
    }

    /**
     * Called from initialize and again from configure, so it must tolerate being rerun with
     * changed flags.
     */
    private fun setupNavigation() {
        if (isHomeEnabled) {
            val backIcon = ThemeUtils.getDrawable(context, R.drawable.ic_arrow_back)
            // The same pair of colours is used for all icon tints.
            val tintColor = if (isInverted) Color.WHITE else Color.BLACK
            setNavigationIcon(ThemeUtils.tint(backIcon, tintColor))
            setNavigationContentDescription(R.string.back_button)
            setNavigationOnClickListener { onNavigationBackClick() }
        } else {
            setNavigationIcon(null)
        }
        // Logo mode puts a tappable read-more view in the title slot, with its text coloured to
        // match isInverted, then pushes menu actions into overflow.
        if (showFlipboardLogo) {
            val logoView = LayoutInflater.from(getContext()).inflate(R.layout.toolbar_up_to_flipboard, this, false)
            (logoView.findViewById<View>(R.id.toolbar_up_text) as FLTextView).setText(AttributionTextBuilder.buildReadMoreText(getContext()))
            (logoView.findViewById<View>(R.id.toolbar_up_text) as FLTextView).setTextColor(if (isInverted) Color.WHITE else Color.BLACK)
            logoView.setOnClickListener { onUpClick() }
            replaceCustomTitleView(logoView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            hideMenuActions()
        } else {
            // Clears any Toolbar logo drawable when logo mode is off. A custom view added in logo
            // mode is not removed here.
            setLogo(null)
        }
    }

    private fun onNavigationBackClick() {
        findActivity(this).goBack()
    }

    /**
     * If the main activity is already running, the current activity finishes with a pop animation
     * back to it. Otherwise a main intent is started, carrying usagePartnerId as an extra.
     */
    private fun onUpClick() {
        if (AppManager.instance.isMainActivityRunning()) {
            UsageHelper.submitNavigationEvent(context, "single_item_back", "briefing_plus_read_more_on_flipboard")
            findActivity(this).overridePendingTransition(R.anim.stack_pop, R.anim.slide_out_to_end)
            findActivity(this).finish()
        } else {
            val intent = findActivity(this).createMainIntent("single_item_back")
            intent.putExtra("usage_partner_id", usagePartnerId)
            findActivity(this).startMainIntent(intent)
        }
    }

    /**
     * Gives the title and the personalize icon the same white or black colour. The divider colour
     * is resolved here when no explicit colour was read.
     */
    private fun applyInvertedColors() {
        followButton?.setInverted(isInverted)
        val titleTextColor = ThemeUtils.getColor(context, if (isInverted) R.color.white else R.color.true_black)
        titleTextView?.setTextColor(titleTextColor)
        personalizeButton?.let {
            ThemeUtils.tintImage(it, titleTextColor)
        }
        if (dividerColor == -1) {
            dividerColor = defaultDividerColor
        }
        if (dividerEnabled) {
            applyDividerColor()
        }
    }

    /**
     * Each default is the field's current value, so an absent attribute leaves the field
     * unchanged. Night mode forces isInverted true regardless of the attribute.
     */
    private fun readAttributes(attrs: AttributeSet) {
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.FLToolbar, 0, 0)
        isHomeEnabled = attributes.getBoolean(R.styleable.FLToolbar_homeEnabled, isHomeEnabled)
        showFlipboardLogo = attributes.getBoolean(R.styleable.FLToolbar_showFlipboardLogo, showFlipboardLogo)
        isInverted = ThemeUtils.isNightMode(context) || attributes.getBoolean(R.styleable.FLToolbar_inverted, isInverted)
        titleText = attributes.getString(R.styleable.FLToolbar_titleText) ?: titleText
        contentViews = attributes.getInt(R.styleable.FLToolbar_contentViews, contentViews)
        // Runs before dividerColor is read, so the paint gets its final colour later, when
        // applyInvertedColors calls applyDividerColor.
        setDividerEnabled(attributes.getBoolean(R.styleable.FLToolbar_dividerEnabled, dividerEnabled))
        dividerColor = attributes.getColor(R.styleable.FLToolbar_dividerColor, dividerColor)
        dividerInsets = attributes.getDimensionPixelSize(R.styleable.FLToolbar_dividerInsets, dividerInsets)
        titleTextAppearance = attributes.getResourceId(R.styleable.FLToolbar_titleTextAppearance, -1)
        attributes.recycle()
    }

    /**
     * Convenience method that configures both the home button and logo display setting at the same time.
     */
    fun configure(isHomeEnabled: Boolean, showFlipboardLogo: Boolean, usagePartnerId: String?) {
        this.isHomeEnabled = isHomeEnabled
        this.showFlipboardLogo = showFlipboardLogo
        this.usagePartnerId = usagePartnerId
        // Rebuilding the navigation applies the new flags. With the logo flag set, this also
        // replaces the custom title view and hides menu actions.
        setupNavigation()
    }

    /**
     * Does nothing when the current menu has no item with this id.
     */
    fun setMenuItemTitle(@IdRes menuRes: Int, title: String) {
        val item = getMenu().findItem(menuRes)
        item?.setTitle(title)
    }

    /**
     * Acts only on a change of visibility. An item that becomes visible gets its icon tinted,
     * except a checked like item, which keeps the icon getLikeIcon set for the liked state.
     */
    fun setMenuItemVisible(@IdRes menuRes: Int, visible: Boolean) {
        val item = getMenu().findItem(menuRes)
        if (item != null && item.isVisible != visible) {
            item.setVisible(visible)
            if (visible && (item.itemId != getLikeMenuId() || !item.isChecked)) {
                item.icon?.let {
                    val tintColor = if (isInverted) Color.WHITE else Color.BLACK
                    item.setIcon(ThemeUtils.tint(it, tintColor))
                }
            }
        }
    }

    /**
     * The show-as-action mode is applied even when the visibility is already as requested.
     */
    fun setMenuItemVisibleWithAction(@IdRes menuRes: Int, visible: Boolean, showAsAction: Int) {
        val item = getMenu().findItem(menuRes)
        item?.setShowAsAction(showAsAction)
        setMenuItemVisible(menuRes, visible)
    }

    /**
     * Does nothing without a follow button. Otherwise it binds the button to the section and feed
     * id and makes it visible.
     */
    fun setSection(section: Section, navFrom: String) {
        followButton?.run {
            setSection(section)
            setFeedId(section.getFeedId())
            from = navFrom
            visibility = VISIBLE
        }
    }

    /**
     * Tints every item icon and the overflow icon white or black, skipping a checked like item for
     * the same reason as setMenuItemVisible.
     */
    fun applyMenuIconTint() {
        val iconTintColor = if (isInverted) Color.WHITE else Color.BLACK
        val menu = getMenu()
        for (i in 0 until menu.size()) {
            val menuItem = menu.getItem(i)
            if (menuItem.itemId != getLikeMenuId() || !menuItem.isChecked) {
                menuItem.icon?.let {
                    menuItem.setIcon(ThemeUtils.tint(it, iconTintColor))
                }
            }
        }
        getOverflowIcon()?.let {
            setOverflowIcon(ThemeUtils.tint(it, iconTintColor))
        }
    }

    /**
     * Prefers the built-in title text view and falls back to the custom title view, which can be
     * null.
     */
    val titleView: View?
        get() = titleTextView ?: customTitleView

    /**
     * Throws RuntimeException when bit 4 was not set in contentViews.
     */
    val loadingIndicator: FLBusyView?
        get() {
            if (!hasLoadingIndicator) {
                throw RuntimeException("No FLBusyView in this FLToolbar")
            }
            return loadingIndicatorView
        }

    fun getDividerEnabled(): Boolean {
        return dividerEnabled
    }

    /**
     * Rebuilds the whole menu: clears it, inflates the social actions, then removes each action
     * the root item or section does not allow. The !! throws NullPointerException if no config
     * service is returned.
     */
    fun setupMenu(section: Section, feedItem: FeedItem, allowCommentButton: Boolean, rootItem: FeedItem, navFrom: String, showTuningOptions: Boolean) {
        val service = AppManager.instance.getConfigService("flipboard")!!
        val menu = getMenu()
        menu.clear()
        val inflater = findActivity(this).getMenuInflater()
        inflater.inflate(R.menu.social_actions, menu)
        if (!rootItem.getCanShareLink()) {
            menu.removeItem(MENU_SHARE_SYSTEM_ID)
        }
        // The removed listener would never get its detach callback, so it is called directly to
        // unregister its observer from the previous item.
        rootItemAttachListener?.let {
            removeOnAttachStateChangeListener(it)
            it.onViewDetachedFromWindow(this)
        }
        rootItemAttachListener = null
        // The like item's checked state mirrors isLiked. The observer is registered at once if the
        // toolbar is already attached, since the attach callback would not fire again.
        if (rootItem.isLikeableByUser(AppManager.instance.currentUser())) {
            val isLiked = rootItem.isLiked()
            val likeText = SocialStrings.getLikeLabel(findActivity(this), service)
            menu.findItem(getLikeMenuId()).setTitle(CollectionUtil.formatTitle(likeText)).setIcon(getLikeIcon(service, isLiked)).setChecked(isLiked)
            val observer = CommentaryObserver(this, service)
            rootItemAttachListener = RootItemAttachListener(rootItem, observer).also {
                this.addOnAttachStateChangeListener(it)
                if (isAttachedToWindow) it.onViewAttachedToWindow(this)
            }
        } else {
            menu.removeItem(getLikeMenuId())
        }
        // The reply check uses feedItem's primary item, while the other checks use rootItem.
        if (feedItem.primaryItem.getCanReply() && allowCommentButton) {
            menu.findItem(MENU_COMMENT_ID).setIcon(UserAgentFormatter.getCommentIconRes(service))
        } else {
            menu.removeItem(MENU_COMMENT_ID)
        }
        if (rootItem.getCanShareLink()) {
            val flipText = resources.getString(R.string.flip_button)
            menu.findItem(MENU_FLIP_ID).setTitle(CollectionUtil.formatTitle(flipText))
        } else {
            menu.removeItem(MENU_FLIP_ID)
        }
        if (!SaveImageSupport.canSaveImage(rootItem)) {
            menu.removeItem(MENU_SAVE_IMAGE_ID)
        }
        // The first URL wins and the source URL is the fallback. View-on-web is removed when
        // neither gives a non-blank string.
        val urlString = rootItem.getUrls()?.firstOrNull() ?: rootItem.getSourceURL()
        if (urlString == null || urlString.isBlank()) {
            menu.removeItem(MENU_VIEW_ON_WEB_ID)
        }
        // Mark-unread stays only when the item can be read, can be unread and is currently read.
        if (!rootItem.getCanRead() || !rootItem.getCanUnread() || !rootItem.isRead()) {
            menu.removeItem(MENU_MARK_UNREAD_ID)
        }
        if (!showTuningOptions) {
            menu.removeItem(MENU_REPORT_ID)
        }
        // && binds tighter than ||. Example: showTuningOptions true, canMute false, tuning enabled
        // and the section tunable gives false || (true && false), so the item stays.
        if (!showTuningOptions || !rootItem.getCanMute() && !(AppManager.instance.isContentTuningEnabled() && section.isTunable())) {
            menu.removeItem(MENU_SHOW_LESS_ID)
        }
        // May append the dfp debug menu and its own click listener.
        addDfpDebugMenu(section)

        // The new listener is inserted at the front, so it is asked before the base handler from
        // initialize.
        socialMenuClickListener?.let { menuClickListeners.remove(it) }
        socialMenuClickListener = OnMenuItemClickListener { item ->
            handleSocialMenuItem(section, navFrom, rootItem, feedItem, item)
        }.also { addMenuClickListener(it) }
        applyMenuIconTint()
        // Reapplied because the menu was rebuilt: the like item is removed again and all actions
        // go to overflow.
        if (showFlipboardLogo) {
            hideMenuActions()
        }
    }

    /**
     * Returns true only for the social ids handled here, so other ids fall through to the next
     * listener. The nav_from values differ per action: comment uses "detail_button" and flip uses
     * "detail".
     */
    private fun handleSocialMenuItem(section: Section, navFrom: String, rootItem: FeedItem, feedItem: FeedItem, item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_SHARE_SYSTEM_ID -> SocialActions.share(
                ActionContext(findActivity(this), section, navFrom),
                ShareAction.Args(rootItem)
            )
            MENU_LIKE_ID -> SocialActions.like(
                ActionContext(findActivity(this), section, navFrom),
                LikeAction.Args(rootItem, anchorView = this)
            )
            MENU_COMMENT_ID -> SocialActions.comment(
                ActionContext(findActivity(this), section, "detail_button"),
                CommentAction.Args(feedItem)
            )
            MENU_FLIP_ID -> SocialActions.flip(
                ActionContext(findActivity(this), section, "detail"),
                FlipAction.Args(rootItem, topicName = rootItem.getTopicName())
            )
            MENU_SAVE_IMAGE_ID -> ImageDownloader.download(findActivity(this), rootItem, section)
            MENU_VIEW_ON_WEB_ID -> {
                ItemActionUtil.openOnWeb(findActivity(this), rootItem)
                EventFactory.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_view_on_web, section, rootItem, rootItem.getService())
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .submit()
            }
            MENU_SHOW_LESS_ID -> {
                val message = ItemActionMenu.getHeaderText(findActivity(this), rootItem, section, navFrom)
                ItemActionMenu.showShowLessMenu(findActivity(this), rootItem, section, message, navFrom)
            }
            MENU_REPORT_ID -> ItemActionMenu.showReportMenu(findActivity(this), rootItem, section, navFrom)
            // Marks the item unread locally first, then reverts to read if the server call reports
            // failure.
            MENU_MARK_UNREAD_ID -> {
                rootItem.setRead(false)
                val app = AppManager.instance
                app.getApiClient().markItemsUnread(app.currentUser(), section.getFeedId(), listOf(rootItem), object : ApiClient.Observer<Any?> {
                    override fun notifySuccess(result: Any?) {
                    }

                    override fun notifyFailure(message: String?) {
                        rootItem.setRead(true)
                    }
                })
            }
            else -> return false
        }
        return true
    }

    /**
     * Drawn after the children, so the divider sits on top of them just above the bottom padding.
     * Scroll offsets keep it fixed to the visible area. Example: width 1080, insets 48 and no
     * scroll give a line from x=48 to x=1032.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (dividerEnabled) {
            val top = scrollY + height - paddingBottom - dividerHeight
            canvas.drawRect(
                (scrollX + dividerInsets).toFloat(),
                top.toFloat(),
                (width + scrollX - dividerInsets).toFloat(),
                (top + dividerHeight).toFloat(),
                dividerPaint
            )
        }

    }

    /**
     * The header is built once and reused. Later calls only make it visible again, so a different
     * section passed later is not applied.
     */
    fun showSectionHeader(section: Section, navFrom: String) {
        if (sectionHeaderView == null) {
            val activity = findActivity(this)
            sectionHeaderView = SectionHeaderBuilder(activity, section, navFrom).build()
            val gravity = if (AppManager.instance.isHeaderAtEnd()) Gravity.END else Gravity.START
            val layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                gravity or Gravity.CENTER_VERTICAL
            )
            addView(sectionHeaderView, layoutParams)
        }
        sectionHeaderView?.visibility = VISIBLE
    }

    /**
     * Acts only when the section has an ad unit id and the debug preference is on. inflateMenu
     * appends the item to the current menu and tints it.
     */
    fun addDfpDebugMenu(section: Section?) {
        val meta = section?.getMeta()
        val unitId = meta?.getAdHints()?.getGamAdUnit()?.let { unit ->
            unit.getUnit_id()
        }
        if (unitId != null && Prefs.getSharedPreferences().getBoolean("pref_key_enable_dfp_debug_menu_in_toolbar", false)) {
            inflateMenu(R.menu.dfp_debug_menu)
            addMenuClickListener(OnMenuItemClickListener { item ->
                return@OnMenuItemClickListener handleDfpDebugMenuItem(unitId, item)
            })
        }
    }

    /**
     * Initialises the mobile ads library before opening its debug menu for the unit id.
     */
    private fun handleDfpDebugMenuItem(unitId: String, item: MenuItem): Boolean {
        if (item.itemId == R.id.dfp_debug_menu) {
            MobileAds.initialize(findActivity(this))
            MobileAds.openDebugMenu(findActivity(this), unitId)
            return true
        }
        return false
    }

    /**
     * Writes only to the built-in title view and never calls super, so Toolbar's own title stays
     * empty. Without the title bit, titles are ignored.
     */
    override fun setTitle(title: CharSequence?) {
        titleTextView?.text = title
    }

    override fun setTitle(title: Int) {
        setTitle(resources.getString(title))
    }

    /**
     * Does nothing without a personalize button. Each call replaces the click listener with one
     * bound to the given section.
     */
    fun setupPersonalizeButton(section: Section) {
        personalizeButton?.run {
            setOnClickListener { view ->
                onPersonalizeClicked(section, view)
            }
            visibility = VISIBLE
        }
    }

    /**
     * The sheet's callback passes whether anything changed to the helper, with the same nav
     * origin.
     */
    private fun onPersonalizeClicked(section: Section, view: View) {
        PersonalizeSheet.show(findActivity(view), section, UsageEvent.MethodEventData.cover, "layout_nav_bar", R.string.ok_button, R.string.not_now_button) { changed ->
            PersonalizeHelper.handleResult(findActivity(view), section, "layout_nav_bar", changed)
        }
    }

    override fun setTitleTextAppearance(context: Context, resId: Int) {
        // No-op. The title view is styled by this toolbar.
    }

    override fun setSubtitleTextAppearance(context: Context, resId: Int) {
        // No-op. This toolbar does not show a subtitle.
    }

    override fun setSubtitle(resId: Int) {
        // No-op. This toolbar does not show a subtitle.
    }

    override fun setSubtitle(subtitle: CharSequence) {
        // No-op. This toolbar does not show a subtitle.
    }

    override fun setSubtitleTextColor(color: Int) {
        // No-op. This toolbar does not show a subtitle.
    }

    override fun getSubtitle(): CharSequence? {
        return null
    }

    /**
     * Reads back from the built-in title view, so it is null when that view was not created.
     */
    override fun getTitle(): CharSequence? {
        return titleTextView?.getText()
    }

    /**
     * Inserting at index 0 gives newest-first order. Example: the base handler is added in
     * initialize and setupMenu's listener later, so the social listener is asked first.
     */
    fun addMenuClickListener(listener: OnMenuItemClickListener) {
        menuClickListeners.add(0, listener)
    }

    /**
     * Tints after every inflate, so icons added later match the current colour mode.
     */
    override fun inflateMenu(resId: Int) {
        super.inflateMenu(resId)
        applyMenuIconTint()
    }

    /**
     * Turns off autosizing, leaving the title at its current text size.
     */
    fun resetTitleSize() {
        titleTextView?.run {
            TextViewCompat.setAutoSizeTextTypeWithDefaults(this, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
        }
    }

    /**
     * Ignores any listener other than the internal dispatcher, so outside callers must use
     * addMenuClickListener.
     */
    override fun setOnMenuItemClickListener(listener: OnMenuItemClickListener) {
        if (listener === menuItemClickListener) {
            super.setOnMenuItemClickListener(listener)
        }
    }

    /**
     * A liked icon is tinted with the transparent colour resource and an unliked one white or
     * black. The drawable itself depends on the service and the liked state.
     */
    fun getLikeIcon(service: ConfigService, isLiked: Boolean): Drawable {
        val tintColor = if (isLiked) {
            ThemeUtils.getColor(context, android.R.color.transparent)
        } else {
            if (isInverted) Color.WHITE else Color.BLACK
        }
        return ThemeUtils.tint(ThemeUtils.getDrawable(context, UserAgentFormatter.getLikeIconRes(service, isLiked)), tintColor)
    }

    fun hideSectionHeader() {
        sectionHeaderView?.visibility = GONE
    }

    fun hidePersonalizeButton() {
        personalizeButton?.visibility = GONE
    }

    /**
     * Inflated without attaching, then added through replaceCustomTitleView, which removes any
     * earlier custom view.
     */
    fun setCustomTitleView(@LayoutRes resource: Int) {
        val view = LayoutInflater.from(context).inflate(resource, this, false)
        replaceCustomTitleView(view, DEFAULT_LAYOUT_PARAMS)
    }

    /**
     * Also called from readAttributes during construction, so it relies on dividerPaint being
     * initialised already.
     */
    fun setDividerEnabled(dividerEnabled: Boolean) {
        this.dividerEnabled = dividerEnabled
        applyDividerColor()
    }

    fun setFollowButtonVisibility(visibility: Int) {
        followButton?.setVisibility(visibility)
    }

    /**
     * Refreshes the like icon from the item's current liked state whenever its commentary changes.
     * It does nothing if the current menu has no like item.
     */
    class CommentaryObserver(private val toolbar: FLToolbar, private val service: ConfigService) : FeedItem.CommentaryChangedObserver {
        override fun onCommentaryChanged(item: FeedItem) {
            val menuItem = toolbar.getMenu().findItem(getLikeMenuId())
            menuItem?.let {
                val isLiked = item.isLiked()
                it.setIcon(toolbar.getLikeIcon(service, isLiked))
            }
        }
    }

    // Keeps the like icon in sync with the item only while the toolbar is attached.
    private class RootItemAttachListener(
        private val item: FeedItem,
        private val observer: FeedItem.CommentaryChangedObserver
    ) : View.OnAttachStateChangeListener {
        /**
         * Registers the observer while the toolbar is attached to a window.
         */
        override fun onViewAttachedToWindow(v: View) {
            item.addObserver(observer)
        }

        /**
         * Unregisters the observer on detach. setupMenu also calls this directly when it drops
         * this listener.
         */
        override fun onViewDetachedFromWindow(v: View) {
            item.removeObserver(observer)
        }
    }
}
