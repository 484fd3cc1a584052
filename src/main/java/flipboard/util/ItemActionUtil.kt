package flipboard.util

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FeedService
import flipboard.service.FlipboardApp
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import theme.ThemeUtils

/** Actions on an item from its menus. */
object ItemActionUtil {
  /** Opens the item's page in the browser. */
  fun openOnWeb(activity: FlipboardActivity, item: FeedItem) {
    val url = item.urls?.firstOrNull() ?: item.sourceURL ?: return
    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
  }

  /** Removes [item] from the magazine or group [section]; once removed, it leaves the pages that show it. */
  fun removeItem(activity: FlipboardActivity, item: FeedItem, section: Section) {
    send(FlipboardApp.getInstance().getApiClient().api().removeItem(section.meta.magazineTarget, item.id), R.string.item_removed_message) {
      FlipboardApp.getInstance().currentUser().eventBus.post(User.ItemRemoved(item))
    }
  }

  /** Makes [item] the cover of the magazine [section]. */
  fun promoteToCover(item: FeedItem, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
    send(FlipboardApp.getInstance().getApiClient().api().editMagazineCoverItem(section.meta.magazineTarget, item.id), R.string.promoted_to_cover_message)
    UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.item)
      .set(UsageEvent.CommonEventData.type, "promote_to_cover")
      .set(UsageEvent.CommonEventData.method, method)
      .set(UsageEvent.CommonEventData.nav_from, navFrom)
      .set(UsageEvent.CommonEventData.item_id, item.id)
      .submit()
  }

  private fun send(request: Observable<FlipboardBaseResponse>, done: Int, onSuccess: () -> Unit = {}) {
    val app = FlipboardApp.getInstance()
    request.subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(
        {
          if (it.success) onSuccess()
          ThemeUtils.showToast(app, if (it.success) done else R.string.something_wrong_error_message)
        },
        { ThemeUtils.showToast(app, R.string.something_wrong_error_message) },
      )
  }

  /** Reporting an item as inappropriate. */
  object Report {
    /**
     * Asks the user to confirm reporting [item] as [type]. On submit the item is flagged on the
     * server and, with [hideItem], hidden from the feed (a FLAGGED_ITEM event, and the item leaves
     * the pages that show it); [onSubmit] or [onCancel] then hears the choice.
     */
    fun show(
      activity: FlipboardActivity,
      section: Section,
      item: FeedItem,
      type: String,
      hideItem: Boolean,
      onSubmit: View.OnClickListener,
      onCancel: View.OnClickListener,
    ) {
      AlertDialog.Builder(activity)
        .setTitle(R.string.report_inappropriate_title)
        .setMessage(R.string.report_confirm_message)
        .setPositiveButton(R.string.report_button) { dialog, which ->
          FlipboardApp.getInstance().getNetwork().getFlapClient()
            .flagItem(item.socialActivityId, item.sectionIdToReportWhenFlagged ?: section.sectionId, item.sourceURL, type)
            .subscribeOn(Schedulers.io())
            .subscribe({}, {})
          if (hideItem) {
            FlipboardApp.getInstance().getFeedService().events.post(FeedService.FeedServiceEvent(FeedService.FeedEventType.FLAGGED_ITEM, item))
            FlipboardApp.getInstance().currentUser().eventBus.post(User.ItemRemoved(item))
          }
          onSubmit.onClick((dialog as AlertDialog).getButton(which))
        }
        .setNegativeButton(R.string.cancel_button) { dialog, which -> onCancel.onClick((dialog as AlertDialog).getButton(which)) }
        .show()
    }
  }
}
