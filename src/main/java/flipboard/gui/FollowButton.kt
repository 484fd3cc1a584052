/*
 * A frame that flips between a follow button and a following button for one section and routes
 * taps into follow or unfollow flows. Taps call setFollowing, which either hands the choice to an
 * external onFollowButtonClicked handler or walks through a section open, login prompts, an error
 * dialog, a follow request or an unfollow confirmation. The shown state comes from setSection and,
 * while attached, from FeedService section events matching the section's id. Both of these skip
 * the update once an external handler is set. setSection must be called before taps do anything,
 * because setFollowing returns early without a section.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.fragment.app.DialogFragment
import com.google.android.material.snackbar.Snackbar
import dialogs.AlertDialogFragment
import dialogs.DialogListener
import flipboard.activities.AccountLoginActivity
import flipboard.activities.LoginTarget
import flipboard.core.R
import flipboard.gui.board.PersonalizeSheet
import flipboard.io.SectionIo
import flipboard.model.Ad
import flipboard.model.toValidSectionLink
import flipboard.service.Config
import flipboard.service.FeedService
import flipboard.service.FlipboardApp
import flipboard.service.Section
import flipboard.service.SectionEvent
import flipboard.toolbox.usage.UsageEvent
import lifecycle.autoDispose
import personalize.PersonalizeHelper
import themes.ThemeUtils
import toolbox.ColorFilters
import toolbox.RxUtils
import toolbox.Strings
import util.findActivity
import views.AccountState
import views.Notices
import views.SectionOpener

/**
 * View that displays a button that toggles the following state of a section.
 */
class FollowButton : FrameLayout {
    private val followButton: TextView by bindView(R.id.follow_button_internal)
    private val followingButton: FLChameleonImageView by bindView(R.id.following_button_internal)
    private val followingButtonFlipper: ViewFlipper by bindView(R.id.follow_button_flipper)
    /**
     * Passed along with follow and unfollow requests.
     */
    var ad: Ad? = null
    /**
     * Sent as the origin of follow, unfollow, login and section-open actions.
     */
    var from = "follow_button"
    private var section: Section? = null
    private var requireAccount = false
    /**
     * Stored here instead of on the frame itself, and called after each inner button has handled
     * its own tap.
     */
    private var onClickListener: OnClickListener? = null
    /**
     * When set, a tap only calls this and flips the view, skipping the built-in flows and the
     * event-driven updates.
     */
    private var onFollowButtonClicked: ((Section, Boolean) -> Unit)? = null
    var onShowPersonalizeSheet: (() -> Unit)? = null
    private var feedId: String? = null

    /**
     * Specifies whether an account is required to follow.
     */
    fun setRequireAccount(requireAccount: Boolean) {
        this.requireAccount = requireAccount
        val layoutParams = followButton.layoutParams
        // Anonymous users get a fixed-size button, and everyone else gets one that wraps its
        // content.
        layoutParams.width = if (FlipboardApp.instance.feedService.isAnonymous) resources.getDimensionPixelOffset(R.dimen.search_lock_follow_button_size) else ViewGroup.LayoutParams.WRAP_CONTENT
        if (FlipboardApp.instance.feedService.isAnonymous && requireAccount) {
            val drawable = ThemeUtils.getDrawable(findActivity(), R.drawable.flipboard_status_bar)
            drawable.colorFilter = ColorFilters.create(context, R.color.white)
            // The icon is drawn at 65% of its intrinsic size, truncated, so a 40 x 40 drawable
            // becomes 26 x 26.
            drawable.setBounds(0, 0, (drawable.intrinsicWidth * 0.65).toInt(), (drawable.intrinsicHeight * 0.65).toInt())
            followButton.setCompoundDrawables(drawable, null, null, null)
            followButton.setText(R.string.view)
        } else {
            followButton.setCompoundDrawables(null, null, null, null)
            followButton.setText(R.string.social_button_follow)
        }
    }

    private fun setFollowing(following: Boolean) {
        val soonToBeFollowedSection = section ?: return
        // With an external handler, the view flips at once to the requested state, and none of the
        // checks, dialogs or requests below run.
        onFollowButtonClicked?.let {
            it.invoke(soonToBeFollowedSection, following)
            updateFlipper(followingButtonFlipper, following)
            return
        }

        // Branches are tried in order and the first match wins. A briefing plus user on a button
        // that requires an account opens the section instead of following it.
        if (following && requireAccount && FlipboardApp.instance.feedService.isBriefingPlus) {
            SectionOpener.openSection(findActivity(), soonToBeFollowedSection.toValidSectionLink(), false, from, null, null, null, null, "briefing_plus_follow")
        } else if (following && AccountState.requiresLogin() && requireAccount) {
            // On a successful login the same request is retried, so every check runs again with
            // the new account state.
            AccountLoginActivity.startLogin(findActivity(), from, LoginTarget(soonToBeFollowedSection.title)) { loginResult ->
                if (loginResult.succeeded) {
                    setFollowing(following)
                }
            }
        } else if (soonToBeFollowedSection.requiresAccountToFollow && FlipboardApp.instance.feedService.isAnonymous) {
            val alert = AlertDialogFragment()
            alert.setTitleRes(R.string.login_alert_title)
            alert.setMessage(context.getString(R.string.login_alert_follow_item_msg_format, soonToBeFollowedSection.title))
            alert.setPositiveButtonRes(R.string.ok_button)
            alert.setNegativeButtonRes(R.string.cancel_button)
            alert.setListener(object : DialogListener() {
                override fun onPositiveClick(dialog: DialogFragment) {
                    AccountLoginActivity.startLogin(this@FollowButton.findActivity(), from, LoginTarget(soonToBeFollowedSection.title)) { loginResult ->
                        if (loginResult.succeeded) setFollowing(following)
                    }
                }
            })
            alert.show(findActivity().supportFragmentManager, "login")
        } else if (soonToBeFollowedSection.isSubscribed && FlipboardApp.instance.feedService.sections.size <= 2) {
            ThemeUtils.showErrorDialog(findActivity(), R.string.unfollow_fail_error_title)
        } else if (following) {
            // tryShowPersonalizeSheet is passed in as a callback on the followed section.
            FlipboardApp.instance.feedService.followSection(soonToBeFollowedSection,
                    true,
                    true,
                    from,
                    soonToBeFollowedSection.adMetricValues?.follow,
                    ad,
                    feedId,
                    ::tryShowPersonalizeSheet)
            // The subscribed notice appears right after the request is issued, without waiting for
            // its outcome.
            Notices.show(this, Strings.format(context.getString(R.string.section_subscribed_toast_message_format), soonToBeFollowedSection.title), Snackbar.LENGTH_SHORT)
        } else {
            // onUnfollowRequested runs immediately, before the user answers the dialog. The
            // unfollow itself happens only on the dialog's positive button.
            showUnfollowDialog(this, soonToBeFollowedSection, from, ad)
            FlipboardApp.instance.feedService.onUnfollowRequested(soonToBeFollowedSection)
        }
    }

    private fun tryShowPersonalizeSheet(followedSection: Section) {
        // Offered only to signed-in users, for sections that support personalization, while the
        // favorites count is below the configured maximum.
        if (followedSection.supportsPersonalization &&
                !FlipboardApp.instance.feedService.isAnonymous &&
                SectionIo.favoritesCount() < Config.current().maxFavoritesCount) {
            onShowPersonalizeSheet?.invoke()
            PersonalizeSheet.show(findActivity(), followedSection,
                    UsageEvent.MethodEventData.personalize, "follow_button",
                    R.string.done_button, R.string.not_now_button) { topicValue ->
                PersonalizeHelper.handleResult(findActivity(), followedSection, "follow_button", topicValue)
            }
        }
    }

    /**
     * Both constructors inflate the same layout into this frame and wire the inner buttons, so
     * follow requests following and following requests unfollowing. The fade animations are loaded
     * with the application context.
     */
    constructor(context: Context) : super(context) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.follow_button, this, true)
        followButton.setOnClickListener {
            setFollowing(true)
            onClickListener?.onClick(this)
        }
        followingButton.setOnClickListener {
            setFollowing(false)
            onClickListener?.onClick(this)
        }
        followingButtonFlipper.inAnimation = AnimationUtils.loadAnimation(FlipboardApp.instance.appContext, R.anim.fade_in)
        followingButtonFlipper.outAnimation = AnimationUtils.loadAnimation(FlipboardApp.instance.appContext, R.anim.fade_out)
    }

    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.follow_button, this, true)
        followButton.setOnClickListener {
            setFollowing(true)
            onClickListener?.onClick(this)
        }
        followingButton.setOnClickListener {
            setFollowing(false)
            onClickListener?.onClick(this)
        }
        followingButtonFlipper.inAnimation = AnimationUtils.loadAnimation(FlipboardApp.instance.appContext, R.anim.fade_in)
        followingButtonFlipper.outAnimation = AnimationUtils.loadAnimation(FlipboardApp.instance.appContext, R.anim.fade_out)
    }

    /**
     * Does not call super, so the frame itself gets no click handler. The listener fires only
     * after an inner button tap.
     */
    override fun setOnClickListener(onClickListener: OnClickListener?) {
        this.onClickListener = onClickListener
    }

    fun setOnFollowButtonClicked(onFollowButtonClicked: ((Section, Boolean) -> Unit)?) {
        this.onFollowButtonClicked = onFollowButtonClicked
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Syncs the flipper with the section's current state, which may have changed while the
        // view was detached.
        section?.let {
            if (onFollowButtonClicked == null) {
                updateFlipper(followingButtonFlipper, it.isFollowing)
            }
        }
        // Layout previews stop here and skip the event subscription.
        if (isInEditMode) {
            return
        }

        // A new subscription is made on each attach.
        val follwEvents = FeedService.events()
                .filter { it is SectionEvent }.map { it as SectionEvent }
        RxUtils.applySchedulers(follwEvents.autoDispose(this))
                .doOnNext { event ->
                    val sec = event.section
                    // Each section event whose section matches this section's id sets the flipper
                    // from that event's following state, unless an external handler is set.
                    if (onFollowButtonClicked == null) {
                        if (section?.matchesId(sec.sectionId) == true) {
                            updateFlipper(followingButtonFlipper, sec.isFollowing)
                        }
                    }
                }
                .subscribe()
    }

    fun setSection(section: Section) {
        this.section = section
        // With an external handler the flipper is left unchanged.
        onFollowButtonClicked?.let { return }
        updateFlipper(followingButtonFlipper, section.isFollowing)
    }

    fun centerFollowingButton(shouldCenter: Boolean) {
        val params = followingButton.layoutParams as FrameLayout.LayoutParams
        // The following button is either centered, or placed at the end and centered vertically.
        params.gravity = if (shouldCenter) Gravity.CENTER else Gravity.END or Gravity.CENTER_VERTICAL
        followingButton.layoutParams = params
    }

    fun updateFlipper(flipper: ViewFlipper, isFollowing: Boolean) {
        // Child 1 is shown when following and child 0 otherwise, and the index is set only when it
        // differs from the current one.
        if (isFollowing && flipper.displayedChild != 1) {
            flipper.displayedChild = 1
        } else if (!isFollowing && flipper.displayedChild != 0) {
            flipper.displayedChild = 0
        }
    }

    fun setInverted(inverted: Boolean) {
        // Inverted uses the paper backgrounds with black text, and the default uses the dark
        // follow background with white text.
        if (inverted) {
            followButton.setBackgroundResource(R.drawable.paperbutton_round)
            followButton.setTextColor(ThemeUtils.getColor(context, R.color.text_black))
            followingButton.setBackgroundResource(R.drawable.paperbutton_following)
            followingButton.setDefaultColorResource(R.color.separator_inverted)
        } else {
            followButton.setBackgroundResource(R.drawable.follow_button)
            followButton.setTextColor(ThemeUtils.getColor(context, R.color.text_white))
            followingButton.setBackgroundResource(R.drawable.paperbutton_following_dark)
            followingButton.setDefaultColorResource(R.color.grey_text_attribution)
        }
    }

    /**
     * Sets the feed ID that is passed along when the section is followed.
     *
     * @param feedId the feed ID
     */
    fun setFeedId(feedId: String) {
        this.feedId = feedId
    }

    companion object {
        private fun showUnfollowDialog(
                followButton: View,
                section: Section,
                navFrom: String,
                ad: Ad?) {
            // The section is unfollowed only on the positive button, so cancel leaves it followed.
            val activity = followButton.findActivity()
            val alert = AlertDialogFragment()
            alert.setTitleRes(R.string.remove_subscription_alert_title)
            alert.setMessage(activity.getString(R.string.remove_subscription_alert_message, section.title))
            alert.setPositiveButtonRes(R.string.unfollow_button)
            alert.setNegativeButtonRes(R.string.cancel_button)
            alert.setListener(object : DialogListener() {
                override fun onPositiveClick(dialog: DialogFragment) {
                    // Sends the section's unfollow ad metric value along with the request when one
                    // exists.
                    FlipboardApp.instance.feedService.unfollowSection(section, true, navFrom, section.adMetricValues?.unfollow, ad)
                    Notices.showRes(followButton, activity, R.string.unfollow_success_title, Snackbar.LENGTH_SHORT)
                }
            })
            alert.showIn(activity, "unfollow_confirmation")
        }
    }
}
