/*
 * Shows a one-item sheet. Its tap sends a negative preference for the item's source URL in its
 * section and, without waiting for the server, posts a DISINTEREST event so the feed can react.
 */
package showless

import app.ads.ActionSheet
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.FeedService
import flipboard.service.FlipboardApp
import flipboard.service.Section
import io.reactivex.rxjava3.schedulers.Schedulers

/** The compact "show less" sheet: one tap tells the server the user wants fewer items like this one. */
object ShowLessSheet {
  fun show(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String) {
    val sheet = ActionSheet.create(activity)
    sheet.setTitle(R.string.show_less_like_this)
    sheet.addItem(R.string.tune_show_less) {
      // The request is not awaited. The time goes in whole seconds, so 1700000000123 ms becomes
      // 1700000000, and the empty error handler keeps a failed request away from RxJava's global
      // error handler.
      FlipboardApp.getInstance().getNetwork().getFlapClient()
        .negativePreferences("url", item.sourceURL, section.sectionId, System.currentTimeMillis() / 1000, false)
        .subscribeOn(Schedulers.io())
        .subscribe({}, {})
      FlipboardApp.getInstance().getFeedService().events.post(FeedService.FeedServiceEvent(FeedService.FeedEventType.DISINTEREST, item))
    }
    sheet.show()
  }
}
