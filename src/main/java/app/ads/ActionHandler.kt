package app.ads

import android.view.View
import app.model.ContentItem
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.ActionContext
import flipboard.gui.section.CommentAction
import flipboard.gui.section.FlipAction
import flipboard.gui.section.FlipTarget
import flipboard.gui.section.ItemActionMenu
import flipboard.gui.section.LikeAction
import flipboard.gui.section.SectionActionContext
import flipboard.gui.section.SectionActionLauncher
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionReflipHandler
import flipboard.gui.section.ShareAction
import flipboard.gui.section.ShareSheet
import flipboard.gui.section.SocialActions
import flipboard.model.FeedItem
import flipboard.service.FeedService
import flipboard.service.Section
import helpers.SectionModel
import subscribers.ActivityBinding

/**
 * What the cards and the action bar of a section page do when tapped: open items and sections,
 * the item actions (share, like, comments, flip, the overflow menu) and the section's (share, flip).
 */
class ActionHandler(
  private val activity: FlipboardActivity,
  private val parentSection: Section?,
  private val section: Section,
  private val onSubsectionSelected: ((ValidSectionLink) -> Unit)?,
  private val model: SectionModel,
  private val navFromItem: FeedItem?,
  private val onMutedSourcesChanged: () -> Unit,
  private val navFrom: String,
  private val reflipHandler: SectionReflipHandler,
) {
  private val actionContext get() = ActionContext(activity, section, navFrom)

  init {
    // A source muted from an item's menu leaves the page's list.
    ActivityBinding.bind(FeedService.events().ofType(FeedService.FeedServiceEvent::class.java), activity).subscribe {
      if (it.type() == FeedService.FeedEventType.MUTED_ITEM || it.type() == FeedService.FeedEventType.UNMUTED_SOURCE) onMutedSourcesChanged()
    }
  }

  /** Opens [item] on the item screen. */
  fun onItemClick(item: ContentItem<FeedItem>, view: View, navFrom: String) = ItemOpener.open(activity, item.content, navFrom, section)

  fun openSectionLink(link: ValidSectionLink, navFrom: String = this.navFrom) = SectionLauncher.from(link).launch(activity, navFrom)

  fun handleSectionLink(link: ValidSectionLink) = openSectionLink(link)

  /** A subsection picked in the topic header: the page's host shows it, else it opens. */
  fun onClickSubsection(link: ValidSectionLink) = onSubsectionSelected?.invoke(link) ?: openSectionLink(link, "layout_subsection")

  fun shareItem(item: FeedItem) = SocialActions.share(actionContext, ShareAction.Args(item))

  fun toggleLike(item: FeedItem, view: View) = SocialActions.like(actionContext, LikeAction.Args(item, view))

  fun openComments(item: FeedItem) = SocialActions.comment(actionContext, CommentAction.Args(item))

  /** Opens the flip screen for [item]. */
  fun flipItem(item: FeedItem) = SocialActions.flip(actionContext, FlipAction.Args(item))

  fun showOverflowMenu(item: FeedItem, view: View, isScrolling: Boolean, isNavFromItemPromoted: Boolean, showShare: Boolean) =
    ItemActionMenu.showItemOverflow(activity, view, item, section, item.isLikeableByUser(flipboard.service.FlipboardApp.getInstance().currentUser()), item.canShareUrl(), showShare, isScrolling, isNavFromItemPromoted)

  fun share(navFrom: String) = SectionActionLauncher.share(SectionActionContext(activity, section, navFrom), ShareSheet.SectionShare(section))

  fun flip(navFrom: String) = SectionActionLauncher.flipInto(SectionActionContext(activity, section, navFrom), FlipTarget.SectionFlip(section))

  fun getReflipHandler(): SectionReflipHandler? = reflipHandler
}
