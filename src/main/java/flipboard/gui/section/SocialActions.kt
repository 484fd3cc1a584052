package flipboard.gui.section

import android.content.Intent
import android.view.View
import app.commentary.CommentaryPresenter
import app.flip.ui.ItemFlipPresenter
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardApp
import flipboard.service.Section
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

/** Where a social action is taken: the screen, the section shown and where the user came from. */
class ActionContext(
  val activity: FlipboardActivity,
  val section: Section,
  val navFrom: String,
  val isItemPromotedAd: Boolean = false,
)

class ShareAction {
  class Args(val item: FeedItem)
}

class LikeAction {
  /** [anchorView] is the view the like was tapped on. */
  class Args(val item: FeedItem, val anchorView: View? = null)
}

class CommentAction {
  class Args(val item: FeedItem)
}

class FlipAction {
  /** [topicName] is the topic the item was found under. */
  class Args(val item: FeedItem, val topicName: String? = null)
}

class BoostAction {
  class Args(val item: FeedItem)
}

/** The social actions on an item: share, like, comment, flip into a magazine, boost on its service. */
object SocialActions {
  /** Shares the item's link through the system's share sheet. */
  fun share(context: ActionContext, args: ShareAction.Args) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
      .putExtra(Intent.EXTRA_SUBJECT, args.item.title)
      .putExtra(Intent.EXTRA_TEXT, args.item.sourceURL)
    context.activity.startActivity(Intent.createChooser(send, context.activity.getString(R.string.share_button)))
  }

  /** Likes the item, or unlikes a liked one; the like is taken back if the server refuses it. */
  fun like(context: ActionContext, args: LikeAction.Args) {
    val item = args.item
    val liked = !item.isLiked
    item.setLiked(liked)
    val api = FlipboardApp.getInstance().getApiClient().api()
    (if (liked) api.likeItem(item.socialActivityId) else api.unlikeItem(item.socialActivityId))
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({ if (!it.success) item.setLiked(!liked) }, { item.setLiked(!liked) })
  }

  /** Opens the item's comments sheet; a section opened from the sheet opens here. */
  fun comment(context: ActionContext, args: CommentAction.Args) {
    CommentaryPresenter.show(context.activity, args.item) { SectionLauncher.from(it).launch(context.activity, context.navFrom) }
  }

  /** Opens the flip screen to flip the item into one of the user's magazines. */
  fun flip(context: ActionContext, args: FlipAction.Args) {
    context.activity.startActivity(reflipIntent(context, args.item, null))
  }

  /** Opens the flip screen to post the item again on its own service (a boost on the fediverse). */
  fun boost(context: ActionContext, args: BoostAction.Args) {
    context.activity.startActivity(reflipIntent(context, args.item, args.item.service))
  }

  private fun reflipIntent(context: ActionContext, item: FeedItem, targetService: String?) =
    ItemFlipPresenter.createReflipIntent(
      context.activity, context.section, item, context.isItemPromotedAd,
      referenceLink = item.sourceURL,
      targetServiceId = targetService,
      skipMagazineSelection = targetService != null,
      itemThumbnail = item.image?.largestAvailableUrl,
      itemTitle = item.title,
      flipAttributionAvatar = null,
      flipAttributionName = null,
      itemAttributionName = item.authorDisplayName,
      itemType = item.type,
      itemText = item.plainText,
      itemSocialId = item.socialActivityId,
      service = item.service,
      dateCreated = 0L,
      navFrom = context.navFrom,
    )
}
