/*
 * Connects the share, like, comment, flip and overflow buttons of an action bar view to an
 * ActionHandler for one bound FeedItem, and shows an optional timestamp. bind stores the item,
 * shows or hides each button based on what the item allows, and moves the like observer to the new
 * item. The attach listener registers that observer only while the view is on screen, so the like
 * icon follows commentary changes. setOverlay switches icons and timestamp between fixed white and
 * theme colors; the like icon reads the same isOverlay state through likeIconColor. bind must run
 * before the view is attached or any button is clicked, because every listener reads the lateinit
 * feedItem.
 */
package app.cards

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.ImageViewCompat
import app.ads.ActionHandler
import app.feed.FeedItemWrapper
import toolbox.ColorFilters
import app.text.DateFormatter
import theme.ThemeUtils
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardApp

class PackageActionBar(
        private val itemView: View,
        actionHandler: ActionHandler,
        private val showTimestamp: Boolean,
        private var isOverlay: Boolean) {

    private val shareButton: ImageView = itemView.findViewById(R.id.package_item_action_bar_share)
    private val likeButton: ImageView = itemView.findViewById(R.id.package_item_action_bar_like)
    private val commentButton: ImageView = itemView.findViewById(R.id.package_item_action_bar_comment)
    private val flipButton = itemView.findViewById<ImageView>(R.id.package_item_action_bar_flip)
    private val overflowButton: ImageView = itemView.findViewById(R.id.package_item_action_bar_overflow)
    private val timestampView: TextView = itemView.findViewById(R.id.package_item_action_bar_timestamp)

    /**
     * Set only by bind. Reading it before the first bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var feedItem: FeedItem

    /**
     * Resolved once at construction. In overlay mode both the icons and the timestamp use this
     * white, whatever the theme.
     */
    private val likeActiveColor = ThemeUtils.getColor(itemView.context, R.color.white)

    /**
     * Fires when the bound item's commentary changes and refreshes only the like icon, using the
     * changed item's like state.
     */
    private val likeObserver = object : FeedItem.CommentaryChangedObserver {
        override fun onCommentaryChanged(changedItem: FeedItem) {
            updateLikeIcon(changedItem.isLiked)
        }
    }

    init {
        // The item holds the observer only while the view is attached, so a detached row drops its
        // registration.
        itemView.addOnAttachStateChangeListener(object: View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                feedItem.addObserver(likeObserver)
            }

            override fun onViewDetachedFromWindow(v: View) {
                feedItem.removeObserver(likeObserver)
            }
        })

        shareButton.setOnClickListener { actionHandler.shareItem(feedItem) }
        commentButton.setOnClickListener { actionHandler.openComments(feedItem) }
        likeButton.setOnClickListener { actionHandler.toggleLike(feedItem, it) }
        flipButton.setOnClickListener { actionHandler.flipItem(feedItem) }
        overflowButton.setOnClickListener { actionHandler.showOverflowMenu(feedItem, it, false, false, false) }

        // forceUpdate is needed because isOverlay already equals the constructor value, and the
        // comparison in setOverlay would otherwise skip the initial tinting.
        setOverlay(isOverlay, true)
    }

    /**
     * Binds the flip attribution item of [item] when it is an activity item, else the item itself.

     * @param item the package item
     */
    fun bindFlipAttribution(item: BaseImageItem<out FeedItemWrapper<FeedItem>>) {
        // The attribution item is used only when its service is "activity". A null attribution
        // item or any other service falls back to the wrapped item itself.
        val flipAttribution: FeedItem = item.content.feedItem.flipAttributionItem
                ?.takeIf { it.service == "activity" }
                ?: item.content.feedItem
        bind(flipAttribution)
    }

    fun bind(item: FeedItem, dateOverride: Long? = null) {
        // A row rebound while attached moves the like observer to its new item.
        if (itemView.isAttachedToWindow) feedItem.removeObserver(likeObserver)
        feedItem = item
        if (itemView.isAttachedToWindow) feedItem.addObserver(likeObserver)

        // Share and flip are both gated on canShareUrl, so they appear and disappear together.
        shareButton.visibility = if (feedItem.canShareUrl()) View.VISIBLE else View.GONE

        // The icon is set here because the observer only reports later changes.
        if (feedItem.isLikeableByUser(FlipboardApp.getInstance().user)) {
            likeButton.visibility = View.VISIBLE
            updateLikeIcon(feedItem.isLiked)
        } else {
            likeButton.visibility = View.GONE
        }

        flipButton.visibility = if (feedItem.canShareUrl()) View.VISIBLE else View.GONE

        timestampView.visibility = if (showTimestamp) View.VISIBLE else View.GONE
        if (showTimestamp) {
            // A non-null dateOverride wins. A value of 0 or below becomes null and clears the
            // text; for example, a null override with dateCreated 0 gives an empty timestamp.
            val timestamp = (dateOverride ?: item.dateCreated).takeIf { it > 0 }
            timestampView.text = timestamp?.let { t -> DateFormatter.formatDate(t, itemView.context, false) }
        }
    }

    /**
     * The default is the wrapper's dateCreated, not the FeedItem's. Passing null explicitly makes
     * bind fall back to the FeedItem's own date.
     */
    fun bindItem(item: FeedItemWrapper<FeedItem>, dateOverride: Long? = item.dateCreated) {
        bind(item.feedItem, dateOverride)
    }

    /**
     * This is recomputed on every read, so it always follows the current isOverlay.
     */
    private val likeIconColor: Int
        get() = if (isOverlay) likeActiveColor else ThemeUtils.getThemeColor(itemView.context, R.attr.buttonDefault)

    fun setOverlay(overlay: Boolean, forceUpdate: Boolean = false) {
        // Nothing is done when the mode is unchanged, unless the update is forced.
        if (forceUpdate || isOverlay != overlay) {
            isOverlay = overlay

            // The like button gets no tint list here. Its outline drawable is colored by a filter
            // in updateLikeIcon, and the filled heart keeps its own colors.
            ImageViewCompat.setImageTintList(shareButton, ColorStateList.valueOf(likeIconColor))
            ImageViewCompat.setImageTintList(commentButton, ColorStateList.valueOf(likeIconColor))
            ImageViewCompat.setImageTintList(flipButton, ColorStateList.valueOf(likeIconColor))
            ImageViewCompat.setImageTintList(overflowButton, ColorStateList.valueOf(likeIconColor))

            val timestampColor = if (overlay) likeActiveColor else ThemeUtils.getThemeColor(itemView.context, R.attr.textTertiary)
            timestampView.setTextColor(timestampColor)

            // This guard is needed because init calls setOverlay before any item is bound.
            if (this::feedItem.isInitialized) {
                updateLikeIcon(feedItem.isLiked)
            }
        }
    }

    private fun updateLikeIcon(isLiked: Boolean) {
        // The outline heart is mutated before the color filter is applied, so the filter does not
        // change other drawables that share its state.
        likeButton.setImageDrawable(
                if (isLiked) ThemeUtils.getDrawableWithThemeResource(likeButton.context, R.drawable.ic_blnc_heart_filled)
                else ThemeUtils.getDrawableWithThemeResource(likeButton.context, R.drawable.ic_blnc_heart).mutate().apply {
                    colorFilter = ColorFilters.forColor(likeIconColor)
                }
        )
    }
}
