package app.cards

import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.nativead.NativeAd
import com.google.gson.JsonParser
import flipboard.gui.StandInServer
import flipboard.gui.section
import flipboard.gui.section.item.MraidAdItemView
import flipboard.mraid.MraidView
import org.junit.After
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
  private val track get() = "${stand.server.url}v1/ads/track"

  @Before
  fun setUp() {
    stand = StandInServer()
    host = PageHost(stand)
    MobileAds.clearAds()
    val items = stand.data.sections.first { it.remoteid == scienceId }.items
    (1..12).forEach {
      items += JsonParser.parseString("""{"id": "x$it", "type": "post", "title": "Story $it", "sourceURL": "https://news.example.org/$it",
        "image": {"largeURL": "https://images.example.org/$it.jpg", "original_width": 400, "original_height": 300}}""").asJsonObject
    }
  }

  @After
  fun tearDown() = stand.stop()

  private fun serve(ad: String) {
    stand.data.ads[scienceId] = mutableListOf(JsonParser.parseString(ad).asJsonObject)
  }

  private fun events(event: String, ad: String) = stand.data.adEvents.toList().filter { it["event"] == event && it["ad"] == ad }

  /** Scrolls the feed down a little at a time until [condition] holds. */
  private fun scrollUntil(condition: () -> Boolean) = host.waitFor {
    condition() || false.also { host.recycler.scrollBy(0, 150) }
  }

  private fun holders() = (0 until host.recycler.childCount).map { host.recycler.getChildViewHolder(host.recycler.getChildAt(it)) }

  @Test
  fun registeredNativeAndMraidAdsShowAndAreTrackedAndNoFillIsSkipped() {
    MobileAds.registerAd("/unit/feed", NativeAd("Fresh bread daily", "Baked at dawn", "Bakery", "Order now"))
    serve("""{"ad_id": "n1", "ad_type": "native", "sub_type": "dfp_redirect", "position": 3, "item": {"type": "dfp-redirect", "dfp_unit_id": "/unit/feed"},
      "click_tracking_urls": ["$track?event=click&ad=n1"], "impression_tracking_urls": ["$track?event=impression&ad=n1"]}""")
    host.open(section("""{"remoteid": "$scienceId", "feedType": "topic", "title": "Science", "service": "flipboard"}"""))
    host.waitForText("A comet returns")
    scrollUntil { "Fresh bread daily" in host.texts() }
    host.holderOf("Fresh bread daily").itemView.performClick()
    host.waitFor { events("impression", "n1").size == 1 && events("click", "n1").size == 1 }

    serve("""{"ad_id": "m1", "ad_type": "mraid", "position": 6, "impression_tracking_urls": ["$track?event=impression&ad=m1"],
      "item": {"id": "m1", "type": "mraid", "script": "<div>Spring sale</div>", "size": {"width": 300, "height": 250}}}""")
    scrollUntil { holders().any { it is MraidAdHolder } }
    val mraid = (holders().first { it is MraidAdHolder }.itemView as MraidAdItemView).findViewById<MraidView>(flipboard.core.R.id.mraid_container)
    assertTrue("<div>Spring sale</div>" in shadowOf(mraid.webView).lastLoadDataWithBaseURL.data)
    host.waitFor { events("impression", "m1").size == 1 }

    serve("""{"ad_id": "v1", "ad_type": "vast", "position": 9, "item": {"id": "v1", "type": "vast", "title": "Watch the trailer", "videoUrl": "https://ads.example/trailer.mp4"}}""")
    scrollUntil { "Watch the trailer" in host.texts() }

    serve("""{"ad_id": "e1", "ad_type": "native", "sub_type": "dfp_redirect", "position": 12, "item": {"type": "dfp-redirect", "dfp_unit_id": "/unit/empty"},
      "impression_tracking_urls": ["$track?event=impression&ad=e1"]}""")
    scrollUntil { events("impression", "e1").any { it["skipped"] == "true" } }
  }
}
