/*
 * Shows one ad server banner as a feed item's view. It keeps the item and section from the last
 * bind call, along with a from-briefing flag set through its setter.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.ads.admanager.AdManagerAdView
import flipboard.model.FeedItem
import flipboard.service.Section

/** Shows a banner the ad server delivered, in the place of a feed item. */
class DfpBannerView(context: Context) : FrameLayout(context) {
  private var fromBriefing = false
  var item: FeedItem? = null
    private set
  var section: Section? = null
    private set

  fun setFromBriefing(fromBriefing: Boolean) {
    this.fromBriefing = fromBriefing
  }

  /**
   * Detaches the ad view from any earlier parent first, because a view can have only one parent.
   * It then replaces whatever this frame showed and lays the ad view out at its own size.
   */
  fun setPublisherAdView(adView: AdManagerAdView) {
    (adView.parent as? ViewGroup)?.removeView(adView)
    removeAllViews()
    addView(adView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
  }

  fun bind(parentSection: Section?, section: Section?, item: FeedItem) {
    this.section = section
    this.item = item
  }
}
