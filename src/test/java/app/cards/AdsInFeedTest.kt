/*
 * Opens a science topic page through PageHost against the server object and places one ad at a
 * time in the server's ad list for that section. Each test scrolls until the ad's card appears,
 * then checks the events the server recorded from the ad's tracking URLs. Each ad unit is
 * registered with MobileAds before the page asks for it. A unit with nothing registered is
 * expected to produce a skipped impression instead of a card. Each serve call replaces the ad list
 * while the page is already open, so the later ads, at positions 6, 9 and 12, are reached by
 * scrolling further down the same feed.
 */
package app.cards

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.widget.ImageView
import androidx.core.widget.ImageViewCompat
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import com.google.gson.JsonParser
import flipboard.gui.FLMediaView
import flipboard.gui.StandInServer
import flipboard.gui.findText
import flipboard.gui.section
import flipboard.gui.section.item.MraidAdItemView
import flipboard.mraid.MraidView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Ads in a section page's feed: the ads the server gives the feed, loaded and placed as the page scrolls. */
@RunWith(RobolectricTestRunner::class)
class AdsInFeedTest {
  private lateinit var stand: StandInServer
  private lateinit var host: PageHost
  private val scienceId = "flipboard/topic%2Fscience"
  /**
   * Built on the server's own URL, so the page's tracking requests reach the server, where
   * events() reads them.
   */
  private val track get() = "${stand.server.url}v1/ads/track"

  @Before
  fun setUp() {
    stand = StandInServer()
    host = PageHost(stand)
    // Clears ads registered by earlier tests, so each test sees only the units it registers
    // itself.
    MobileAds.clearAds()
    // Adds twelve picture posts after the section's own items, which makes the feed long enough to
    // scroll past ad positions 3 through 12.
    val items = stand.data.sections.first { it.remoteid == scienceId }.items
    (1..12).forEach {
      items += JsonParser.parseString("""{"id": "x$it", "type": "post", "title": "Story $it", "sourceURL": "https://news.example.org/$it",
        "image": {"largeURL": "https://images.example.org/$it.jpg", "original_width": 400, "original_height": 300}}""").asJsonObject
    }
  }

  @After
  fun tearDown() = stand.stop()

  private fun serve(ad: String) {
    // Replaces the list instead of appending to it, so the section holds only this one ad.
    stand.data.ads[scienceId] = mutableListOf(JsonParser.parseString(ad).asJsonObject)
  }

  /**
   * Takes a snapshot of the recorded events and keeps those whose event and ad fields match the
   * given values. For example, a request to a tracking URL ending in event=impression&ad=n1
   * matches ("impression", "n1").
   */
  private fun events(event: String, ad: String) = stand.data.adEvents.toList().filter { it["event"] == event && it["ad"] == ad }

  /** Scrolls the feed down a little at a time until [condition] holds. */
  private fun scrollUntil(condition: () -> Boolean) = host.waitFor {
    // If the condition is false, scrolls 150 pixels and returns false, so waitFor runs the main
    // looper and checks again. The whole wait is bounded by waitFor's timeout.
    condition() || false.also { host.recycler.scrollBy(0, 150) }
  }

  private fun holders() = (0 until host.recycler.childCount).map { host.recycler.getChildViewHolder(host.recycler.getChildAt(it)) }

  @Test
  fun registeredNativeAndMraidAdsShowAndAreTrackedAndNoFillIsSkipped() {
    // The native ad carries this exact drawable as its image, so the card's media view can be
    // checked for the same object with assertSame.
    val picture = ColorDrawable(Color.YELLOW)
    MobileAds.registerAd("/unit/feed", NativeAd("Fresh bread daily", "Baked at dawn", "Bakery", "Order now", listOf(NativeAd.Image(Uri.parse("https://ads.example/bread.png"), picture))))
    serve("""{"ad_id": "n1", "ad_type": "native", "sub_type": "dfp_redirect", "position": 3, "item": {"type": "dfp-redirect", "dfp_unit_id": "/unit/feed"},
      "click_tracking_urls": ["$track?event=click&ad=n1"], "impression_tracking_urls": ["$track?event=impression&ad=n1"]}""")
    host.open(section("""{"remoteid": "$scienceId", "feedType": "topic", "title": "Science", "service": "flipboard"}"""))
    host.waitForText("A comet returns")
    scrollUntil { "Fresh bread daily" in host.texts() }
    // Assumes the media view is the first child of the card's root ViewGroup.
    assertSame(picture, ((host.holderOf("Fresh bread daily").itemView as android.view.ViewGroup).getChildAt(0) as FLMediaView).drawable)
    host.holderOf("Fresh bread daily").itemView.performClick()
    // The impression and the click must each be reported through their tracking URL exactly once.
    host.waitFor { events("impression", "n1").size == 1 && events("click", "n1").size == 1 }

    serve("""{"ad_id": "m1", "ad_type": "mraid", "position": 6, "impression_tracking_urls": ["$track?event=impression&ad=m1"],
      "item": {"id": "m1", "type": "mraid", "script": "<div>Spring sale</div>", "size": {"width": 300, "height": 250}}}""")
    scrollUntil { holders().any { it is MraidAdHolder } }
    // Takes the first bound MRAID row; scrolling can have bound more than one row.
    val card = holders().first { it is MraidAdHolder }.itemView as MraidAdItemView
    // its menu button shows dark on the day theme's light feed
    assertEquals(Color.BLACK, ImageViewCompat.getImageTintList(card.getChildAt(card.childCount - 1) as ImageView)!!.defaultColor)
    val mraid = card.findViewById<MraidView>(flipboard.core.R.id.mraid_container)
    // The ad's script is loaded into the web view as data, so its markup appears in the last
    // loaded data.
    assertTrue("<div>Spring sale</div>" in shadowOf(mraid.webView).lastLoadDataWithBaseURL.data)
    host.waitFor { events("impression", "m1").size == 1 }

    serve("""{"ad_id": "v1", "ad_type": "vast", "position": 9, "item": {"id": "v1", "type": "vast", "title": "Watch the trailer", "videoUrl": "https://ads.example/trailer.mp4"}}""")
    // This ad has no tracking URLs, so only its title is checked.
    scrollUntil { "Watch the trailer" in host.texts() }

    serve("""{"ad_id": "e1", "ad_type": "native", "sub_type": "dfp_redirect", "position": 12, "item": {"type": "dfp-redirect", "dfp_unit_id": "/unit/empty"},
      "impression_tracking_urls": ["$track?event=impression&ad=e1"]}""")
    // No ad is registered for /unit/empty, so the slot gets no fill. The test waits for an
    // impression marked skipped=true instead of waiting for a card.
    scrollUntil { events("impression", "e1").any { it["skipped"] == "true" } }
  }

  @Test
  fun bannerShowsItsSizeAndPromotedContentShowsAsTheConfigAllows() {
    // Registering a size makes this unit answer with a 300×250 banner.
    MobileAds.registerAd("/unit/banner", AdSize(300, 250))
    serve("""{"ad_id": "b1", "ad_type": "standard", "sub_type": "dfp_redirect", "position": 3, "item": {"type": "mraid-adx", "dfp_unit_id": "/unit/banner"},
      "impression_tracking_urls": ["$track?event=impression&ad=b1"]}""")
    host.open(section("""{"remoteid": "$scienceId", "feedType": "topic", "title": "Science", "service": "flipboard"}"""))
    host.waitForText("A comet returns")
    scrollUntil { holders().any { it is BannerAdHolder } }
    val banner = holders().first { it is BannerAdHolder }.itemView
    assertNotNull(banner.findText("300x250"))
    // The height is 250 dp converted to pixels and truncated by toInt; for example, a density of
    // 1.5 gives 375.
    assertEquals((250 * banner.resources.displayMetrics.density).toInt(), banner.height)
    host.waitFor { events("impression", "b1").size == 1 }

    val post = mapOf("RemoteID" to "flipboard/topic%2Ftechnology", "LineItemID" to "lp1", "Advertiser" to "Gadget Shop")
    // The card's text is expected to come from the Advertiser field, which is checked as
    // "Sponsored by" plus that name.
    MobileAds.registerAd("/unit/post", NativeCustomFormatAd("12094409", post))
    serve("""{"ad_id": "p1", "ad_type": "native", "sub_type": "dfp_redirect", "position": 6, "item": {"type": "dfp-redirect", "dfp_unit_id": "/unit/post"}}""")
    scrollUntil { "Sponsored by Gadget Shop" in host.texts() }
  }
}
