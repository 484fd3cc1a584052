/*
 * Turns feed-service events into feedback banners after menu actions. Disinterest, off-topic and
 * paywall reports show a thank-you banner, and flagged items show a hidden-item banner. A muted
 * source gets its own banner whose undo unmutes the domain and posts an UNMUTED_SOURCE event.
 * Every other event type is ignored.
 */
package flipboard.gui.section

import android.view.View
import extensions.Strings
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.Banner
import flipboard.service.FeedService
import flipboard.service.FeedService.FeedEventType
import flipboard.service.FeedService.FeedServiceEvent
import app.ads.UserAgentFormatter
import io.reactivex.rxjava3.functions.Consumer

/**
 * Consumer of feed events that shows feedback for disinterest, report and mute interactions
 */
internal class FeedEventConsumer(
    private val view: View,
    private val activity: FlipboardActivity,
    private val feedService: FeedService
) : Consumer<Any> {
    override fun accept(value: Any) {
        // The cast throws if the event bus emits anything that is not a FeedServiceEvent.
        val feedServiceEvent = value as FeedServiceEvent
        onFeedEvent(feedServiceEvent)
    }

    fun onFeedEvent(event: FeedServiceEvent) {
        val message = when (event.type()) {
            FeedEventType.DISINTEREST, FeedEventType.OFF_TOPIC, FeedEventType.REPORT_PAYWALL -> R.string.thank_you_feedback
            FeedEventType.FLAGGED_ITEM -> R.string.hidden_item_text_marked_inappropriate
            FeedEventType.MUTED_ITEM -> {
                val title = Strings.formatWith(
                    activity.getString(R.string.source_muted_title_format),
                    event.item.sourceDomain,
                )
                val subtitle = Strings.formatWith(
                    activity.getString(R.string.source_muted_subtitle_format),
                    event.item.sourceDomain,
                )
                val banner = Banner.make(activity, title, subtitle)
                banner.setDismissButton(R.string.hint_flip_directions_dismiss)
                banner.setActionButton(R.string.undo_button) {
                    feedService.unmuteDomains(listOf(event.item.sourceDomain))
                    feedService.events.post(FeedServiceEvent(FeedEventType.UNMUTED_SOURCE, event.item))
                }
                banner.show()
                // Null means the generic banner below is skipped, because the muted-source banner
                // has already been shown.
                null
            }
            else -> return
        }
        // Display a feedback banner
        if (message != null) {
            UserAgentFormatter.showBanner(view, activity, message, null)
        }
    }
}
