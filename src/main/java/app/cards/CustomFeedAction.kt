package app.cards

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FollowButton
import flipboard.service.Section

/**
 * The bar on top of a section page opened on its own: back, the way home, the section's title (a
 * tap lists its subsections), follow, share, flip, compose a flip, personalize and the overflow menu.
 */
class CustomFeedAction(activity: FlipboardActivity) : LinearLayout(activity) {
  val backButton: View = icon(R.drawable.ic_arrow_back, R.string.back_button)
  val flipboardButton: TextView = TextView(activity).apply { setText(R.string.home_button) }
  val sectionTitleView: TextView = TextView(activity).apply {
    textSize = 18f
    maxLines = 1
  }
  private val followButton = FollowButton(activity)
  val shareButton: View = icon(R.drawable.ic_blnc_share, R.string.share_button)
  val flipButton: View = icon(R.drawable.ic_blnc_flip, R.string.action_sheet_flip_item_into_magazine)
  val flipComposeButton: View = icon(R.drawable.ic_add_photo_alternate, R.string.flip_compose_button)
  val personalizeButton: View = icon(R.drawable.ic_filter_source_domain, R.string.personalize_button)
  val overflowButton: View = icon(R.drawable.ic_more_vert, R.string.more_button)
  private var navFrom = "layout"

  init {
    orientation = HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    addView(backButton)
    addView(flipboardButton)
    addView(sectionTitleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    addView(followButton)
    listOf(shareButton, flipButton, flipComposeButton, personalizeButton, overflowButton).forEach(::addView)
  }

  private fun icon(drawable: Int, description: Int) = ImageView(context).apply {
    setImageResource(drawable)
    contentDescription = context.getString(description)
    setPadding(6, 6, 6, 6)
    // the labelled pictures are scaled down to one height, so that all buttons leave the title room
    adjustViewBounds = true
    maxHeight = 48
  }

  fun setNavFrom(navFrom: String) {
    this.navFrom = navFrom
    followButton.from = navFrom
  }

  /**
   * Shows [section] (under [parentSection] when it is a subsection); the way home shows only with
   * [showReadMore]; personalize only for sections that can be personalized.
   */
  fun bind(section: Section, parentSection: Section?, subsections: List<ValidSectionLink>?, showReadMore: Boolean) {
    sectionTitleView.text = section.title
    flipboardButton.visibility = if (showReadMore) View.VISIBLE else View.GONE
    personalizeButton.visibility = if ((parentSection ?: section).supportsPersonalization) View.VISIBLE else View.GONE
    updateFollowState(parentSection ?: section)
  }

  /** The follow button shows whether the user follows [section]. */
  fun updateFollowState(section: Section) {
    followButton.setSection(section)
  }
}
