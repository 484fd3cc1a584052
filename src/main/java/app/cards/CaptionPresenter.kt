package app.cards

import android.view.View
import android.widget.TextView
import app.ads.ActionHandler
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink
import flipboard.service.Section

/**
 * The line under a card's picture telling where the item comes from (its author or source); a tap
 * opens that section.
 */
class CaptionPresenter(private val section: Section, private val container: View, private val actionHandler: ActionHandler, private val isFullPage: Boolean) {
  fun bind(item: FeedItem, isArtifact: Boolean) {
    val link = (item.authorSectionLink ?: item.section)?.toValidSectionLink()
    val text = item.authorDisplayName ?: link?.title
    (container as? TextView)?.text = text
    container.visibility = if (text.isNullOrEmpty() || isArtifact) View.GONE else View.VISIBLE
    container.setOnClickListener { link?.let { actionHandler.openSectionLink(it, "layout_attribution") } }
  }
}
