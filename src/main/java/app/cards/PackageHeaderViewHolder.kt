/*
 * Fills a condensed package header layout from a PackageHeaderItem: title, a description whose
 * embedded section links can be clicked, an optional circular avatar, the author name with a
 * verified badge, and a follow button. bind stores the header so the author container's click
 * listener can later read it; clicking before any bind throws. Links in the description are sent
 * to handleSectionLink, while a click on the author area opens the author section link with the
 * "package_author" source. Every view is reset on each bind, so a recycled holder keeps nothing
 * from its previous item.
 */
package app.cards

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.ads.ActionHandler
import app.ads.TextFormatter
import theme.ThemeUtils
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.service.FlipboardApp
import flipboard.service.Section
import flipboard.util.ImageLoader

class PackageHeaderViewHolder(parent: ViewGroup, private val actionHandler: ActionHandler) :
    BaseItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_header_condensed, parent, false)) {
    private lateinit var packageHeader: PackageHeaderItem

    private val titleView: TextView = itemView.findViewById(R.id.package_header_condensed_title)
    private val descriptionView: TextView = itemView.findViewById(R.id.package_header_condensed_description)
    private val authorView: TextView = itemView.findViewById(R.id.package_header_condensed_author)
    private val avatarView: FLMediaView = itemView.findViewById(R.id.package_header_condensed_avatar)
    private val followButton: FollowButton = itemView.findViewById(R.id.package_header_condensed_follow_button)
    private val authorContainer: LinearLayout = itemView.findViewById(R.id.package_header_condensed_author_container)

    init {
        authorContainer.setOnClickListener { openAuthorLink(it) }
    }

    private fun openAuthorLink(clickedView: View) {
        // The clicked view is unused, and nothing happens when the header has no author link.
        packageHeader.authorSectionLink?.let { actionHandler.openSectionLink(it, "package_author") }
    }

    private fun onSectionLinkClicked(sectionLink: ValidSectionLink) {
        actionHandler.handleSectionLink(sectionLink)
    }

    override fun bind(packageItem: BaseListItem, section: Section) {
        // The cast throws ClassCastException for any other BaseListItem type.
        packageHeader = packageItem as PackageHeaderItem

        titleView.text = packageHeader.title
        // A null description yields null text. Otherwise links are colored brand red and each
        // click is routed to onSectionLinkClicked.
        val descriptionText: CharSequence? = packageHeader.description?.run {
            TextFormatter.sectionFormatSnippet(this, null, ThemeUtils.getColor(itemView.context, R.color.brand_red)) { clickedSectionLink: ValidSectionLink ->
                onSectionLinkClicked(clickedSectionLink)
            }
        }

        ThemeUtils.setText(descriptionView, descriptionText)

        val icon: ValidImage? = packageHeader.image
        // With no image the avatar is hidden. Otherwise it loads as a circle with the default
        // avatar as placeholder.
        if (icon == null) {
            avatarView.visibility = View.GONE
        } else {
            avatarView.visibility = View.VISIBLE
            ImageLoader.with(itemView.context).circle()
                .placeholder(R.drawable.avatar_default)
                .load(icon)
                .into(avatarView)
        }

        // Resource id 0 means no end drawable, so an unverified author loses any badge left from
        // earlier binds.
        val authorIcon = if (packageHeader.isVerified) R.drawable.ic_verified_checkmark else 0
        authorView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, authorIcon, 0)
        authorView.text = packageHeader.authorSectionLink?.title

        val sectionLink = packageHeader.authorSectionLink
        // A missing author link or no matching section in the user's list gives null, which hides
        // the follow button.
        val followSection = sectionLink?.let { FlipboardApp.getInstance().user.findSection(it) }
        // The button shows only when the header asks for it, the section was found, and the user
        // does not already follow it.
        if (packageHeader.showFollowButton && followSection != null && !followSection.isFollowing) {
            followButton.visibility = View.VISIBLE
            followButton.from = "package_author"
            followButton.setSection(followSection)
            // The feed id is the id of the section this header is shown in, not the author's
            // section.
            followButton.setFeedId(section.sectionId)
        } else {
            followButton.visibility = View.GONE
        }
    }
}
