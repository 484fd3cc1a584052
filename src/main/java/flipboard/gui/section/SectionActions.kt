package flipboard.gui.section

import android.content.Context
import android.content.Intent
import android.view.View
import app.ads.ItemOpener
import app.cards.BaseListItem
import app.flip.ui.ItemFlipPresenter
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.service.FlipboardApp
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import usage.UsageEvents

/** Opens a feed's items. */
object FlipLauncher {
  /** Opens [item] of [section] on the item screen. */
  fun openItem(item: ValidItem, section: Section, activity: FlipboardActivity, highlightFirstItem: Boolean, transitionView: View?, navFrom: String) {
    ItemOpener.open(activity, item.getItem() as FeedItem, navFrom, section)
  }
}

/** What is flipped into a magazine. */
sealed class FlipTarget {
  class SectionFlip(val section: Section) : FlipTarget()
}

/** What is shared. */
sealed class ShareSheet {
  class SectionShare(val section: Section) : ShareSheet()
}

/** Where a section action is taken: the screen, the section and where the user came from. */
class SectionActionContext(val activity: FlipboardActivity, val section: Section, val navFrom: String)

/** The actions on a whole section. */
object SectionActionLauncher {
  /** Opens the flip screen to flip the section into one of the user's magazines. */
  fun flipInto(context: SectionActionContext, target: FlipTarget) = when (target) {
    is FlipTarget.SectionFlip -> context.activity.startActivity(ItemFlipPresenter.createSectionIntent(context.activity, target.section, context.navFrom))
  }

  /** Shares a link to the section through the system's share sheet. */
  fun share(context: SectionActionContext, sheet: ShareSheet) = when (sheet) {
    is ShareSheet.SectionShare -> {
      UsageEvents.createSectionEvent(sheet.section, null, "share").set(UsageEvent.CommonEventData.nav_from, context.navFrom).submit()
      val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, sheet.section.title)
        .putExtra(Intent.EXTRA_TEXT, shareUrl(context.activity, sheet.section))
      context.activity.startActivity(Intent.createChooser(send, context.activity.getString(R.string.share_button)))
    }
  }

  private fun shareUrl(context: Context, section: Section): String =
    if (section.isShareableLink) section.sectionId else context.getString(R.string.default_server_url).trimEnd('/') + "/section/" + section.sectionId
}

/** The magazine contributor's own actions. */
object SectionContributors {
  /** Stops the user contributing to the magazine [section]; the result is told in a toast. */
  fun removeSelf(activity: FlipboardActivity, section: Section) {
    val target = section.meta.magazineTarget ?: section.sectionId
    section.removeContributor(target, FlipboardApp.getInstance().currentUser().uid, object : flipboard.service.ServiceManager.ServiceResultListener<Map<String, Any>> {
      override fun onSuccess(result: Map<String, Any>?) = Unit
      override fun onError(message: String?) = theme.ThemeUtils.showToast(activity, R.string.something_wrong_error_message)
    })
  }
}

/**
 * The section's usage tracker: it keeps what the page shows and reports a view of the section the
 * first time the page comes into view with items.
 */
class SectionAdapter(
  private val trackItems: Boolean,
  private val isInHomeCarousel: Boolean,
  private val parentSection: Section?,
  private val navFromSection: Section?,
  private val navFromItem: FeedItem?,
) {
  private var items: List<BaseListItem> = emptyList()
  private var adsPlaced = 0
  private var viewed = false

  fun setItems(items: List<BaseListItem>, section: Section, navFrom: String) {
    this.items = items
  }

  fun onAdPlaced() {
    adsPlaced++
  }

  /** Whether the section has not been reported as viewed yet. */
  fun hasPendingView(): Boolean = !viewed

  fun trackView(section: Section, navFrom: String) {
    viewed = true
    UsageEvents.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.section, navFrom)
      .set(UsageEvent.CommonEventData.section_id, section.sectionId)
      .set(UsageEvent.CommonEventData.number_items, items.count { it.feedItem != null })
      .submit()
  }
}

/**
 * Follows whether the page is in view, for offering an article similar to one flipped from it
 * ([insertSimilarArticle]); a flipped item itself already stands in the page's list.
 */
class SectionReflipHandler(private val section: Section, private val insertSimilarArticle: (FeedItem) -> Unit) {
  private var active = false

  fun setActive(active: Boolean) {
    this.active = active
  }
}

/** Formats counts the server keeps about sections. */
object MetricFormatter {
  /** "1.2K followers" for "1200"; null when [value] is not a number. */
  fun format(context: Context, value: String): String? {
    val count = value.toLongOrNull() ?: return null
    val short = when {
      count >= 1_000_000 -> "%.1fM".format(count / 1_000_000.0)
      count >= 1_000 -> "%.1fK".format(count / 1_000.0)
      else -> count.toString()
    }
    return context.getString(R.string.followers_format, short.replace(".0", ""))
  }
}
