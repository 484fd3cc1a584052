/*
 * Drives the feed's ad loading end to end against a local HTTP server and the MobileAds and
 * DTBAdRequest classes, which serve whatever a test registers on them. Each test registers ads or
 * bids, builds Ad records with the helpers below, hands them to PackageViewHolder and waits in
 * load until the stream emits an AdHolder. The assertions then read the holder's item, together
 * with the requests MobileAds recorded and the events the server logged. setUp clears the
 * registrations so each test starts empty, and tearDown stops the server.
 */
package app.ads

import adquery.AdQueryConfig
import android.net.Uri
import apiserver.SectionRecord
import board.BrandSafetyTargetingKeys
import com.amazon.device.ads.DTBAdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import com.google.gson.JsonParser
import flipboard.gui.StandInServer
import flipboard.gui.idleUntil
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdTracker.AdHolder
import flipboard.service.Config
import io.reactivex.rxjava3.core.Observable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The ad pipeline: the ads a slot gets from the stand-in ad server and bidder, as the feed's ad manager asks for them. */
@RunWith(RobolectricTestRunner::class)
class AdPipelineTest {
  private lateinit var stand: StandInServer
  /**
   * Endpoint the click tracking URLs point at, so a tracked click lands in stand.data.adEvents
   * with its query parameters as keys.
   */
  private val track get() = "${stand.server.url}v1/ads/track"

  /**
   * A new server for each test, and the ads and bids registered by earlier tests cleared, so
   * single() and every no-fill case see only what the current test registered.
   */
  @Before
  fun setUp() {
    stand = StandInServer()
    MobileAds.clearAds()
    DTBAdRequest.clearBids()
  }

  @After
  fun tearDown() = stand.stop()

  /**
   * A native ad of sub type dfp_redirect whose item names the ad unit to ask. Its click tracking
   * URL carries the ad id, so the server can tell clicks apart; the id defaults to r1, the id the
   * click test waits for.
   */
  private fun redirect(unit: String, id: String = "r1") = Ad().apply {
    ad_id = id; ad_type = "native"; sub_type = "dfp_redirect"; item = FeedItem("dfp-redirect").apply { dfp_unit_id = unit }
    click_tracking_urls = listOf("$track?event=click&ad=$id")
  }

  /**
   * An ad that carries its own item, parsed from JSON, with the given ad_type; its flcpm of 1.5 is
   * the price that shows up in GAM_nofill_1.5 when it fills an empty slot.
   */
  private fun flintAd(type: String, item: String) = Ad().apply {
    ad_id = "f1"; ad_type = type; flcpm = 1.5
    this.item = JsonParser.parseString(item).let { flipboard.json.JsonUtil.fromJson(it.toString().toByteArray(), FeedItem::class.java) }
  }

  /**
   * Subscribes and idles the main looper until the first AdHolder arrives; an error is rethrown as
   * AssertionError inside the error callback.
   */
  private fun load(stream: Observable<AdHolder>): AdHolder {
    var result: AdHolder? = null
    stream.subscribe({ result = it }, { throw AssertionError(it) })
    idleUntil { result != null }
    return result!!
  }

  /**
   * Asks for one slot at 360 by 640 with the ads in order, position 2, one neighbouring content
   * URL and one brand-safety URL; the first test reads these back from the ad request as pos "2",
   * neighboringContentUrls and bs_urls.
   */
  private fun slot(vararg ads: Ad, config: AdQueryConfig = AdQueryConfig(), video: Boolean = true) =
    load(PackageViewHolder.fetchDfpRedirectAd(ads.toList(), 360, 640, false, video, false, config, listOf("https://news.example.org/comet"), null, 2, BrandSafetyTargetingKeys(listOf("https://news.example.org/sea"))))

  /**
   * A custom-format native ad whose texts map asset names such as Title or LineItemID to values;
   * the format string decides which kind of item the pipeline builds from it.
   */
  private fun custom(format: String, vararg texts: Pair<String, String>) = NativeCustomFormatAd(format, texts.toMap())

  @Test
  fun redirectSlotLoadsNativeAdWithBidsAndTargetingAndTracksItsClick() {
    // The only ad registered, so the redirect to /unit/feed fills with this native ad.
    MobileAds.registerAd("/unit/feed", NativeAd("Fresh bread daily", "Baked at dawn", "Bakery", "Order now", listOf(NativeAd.Image(Uri.parse("https://ads.example/bread.jpg"), null))))
    // Both slot ids get the same bid, so amzn_b reads ["bid7"] whichever slot the pipeline asks
    // for.
    listOf("YOUR_AMAZON_SLOT_ID_1", "YOUR_AMAZON_SLOT_ID_2").forEach { DTBAdRequest.registerBid(it, mapOf("amzn_b" to listOf("bid7"))) }
    val holder = slot(redirect("/unit/feed"))
    val item = holder.ad.item
    // A filled native ad comes wrapped: the slot's item is native-ad, and its refersTo holds the
    // native-adx item with the ad's title and image.
    assertEquals("native-ad", item.type)
    assertEquals("native-adx", item.refersTo.type)
    assertEquals("Fresh bread daily", item.refersTo.title)
    assertEquals("https://ads.example/bread.jpg", item.refersTo.image?.largeURL)
    // single() also proves that the ad server was asked exactly once for this slot.
    val (unit, request) = MobileAds.requests.single()
    assertEquals("/unit/feed", unit)
    assertEquals(listOf("bid7"), request.customTargeting["amzn_b"])
    assertEquals("2", request.customTargeting["pos"])
    assertEquals(listOf("https://news.example.org/sea"), request.customTargeting["bs_urls"])
    assertEquals(listOf("https://news.example.org/comet"), request.neighboringContentUrls)
    // The click goes out through the redirect's click tracking URL; the wait ends once the server
    // has logged it for ad r1.
    item.refersTo.dfpUnifiedNativeAd!!.performClick()
    idleUntil { stand.data.adEvents.any { it["event"] == "click" && it["ad"] == "r1" } }
  }

  @Test
  fun noFillServesHeaderBiddingWinnerElseNoAd() {
    val winner = flintAd("native", """{"id": "p1", "type": "post", "title": "A sponsored story"}""")
    // Nothing is registered for /unit/empty, so the ad server gives no fill and the second ad
    // wins; impressionReason joins GAM_nofill with that ad's flcpm, 1.5.
    val holder = slot(redirect("/unit/empty"), winner)
    assertEquals("GAM_nofill_1.5", holder.ad.impressionReason)
    assertEquals("native-ad", holder.ad.item.type)
    assertEquals("A sponsored story", holder.ad.item.refersTo.title)
    assertTrue(holder.ad.item.refersTo.hideCaretIcon)

    // With no second ad to fall back on, the same no-fill yields an Ad of type no-ad rather than
    // an error.
    val first = redirect("/unit/empty")
    assertEquals("no-ad", slot(first).ad.ad_type)
  }

  @Test
  fun waterfallTakesFirstAdThatLoads() {
    // Only /unit/b is registered, so /unit/a fails and the waterfall moves on; the custom ad's
    // LineItemID and Title become lineItemId and the item's title.
    MobileAds.registerAd("/unit/b", custom("11778778", "Title" to "Garden tools", "Advertiser" to "Green Co", "LineItemID" to "li9", "ClickURL" to "https://ads.example/garden"))
    val ads = listOf(redirect("/unit/a", "a"), redirect("/unit/b", "b"))
    val holder = load(PackageViewHolder.fetchFirstAvailableAd(ads, 360, 640, false, true, false, AdQueryConfig(), emptyList()))
    assertEquals("b", holder.ad.ad_id)
    assertEquals("li9", holder.ad.lineItemId)
    assertEquals("Garden tools", holder.ad.item.refersTo.title)
    // Both units were asked, in list order, and the first one that loaded is the one served.
    assertEquals(listOf("/unit/a", "/unit/b"), MobileAds.requests.map { it.first })
  }

  @Test
  fun slotDecisionsByAdType() {
    // a banner slot: the ad server's banner in its view
    MobileAds.registerAd("/unit/banner", AdSize(300, 250))
    // A standard ad whose redirect lands on a banner: the registered 300 by 250 size becomes the
    // item's only dfp_ad_sizes entry, and the holder keeps the banner view.
    val banner = slot(Ad().apply { ad_type = "standard"; sub_type = "dfp_redirect"; item = FeedItem("mraid-adx").apply { dfp_unit_id = "/unit/banner" } })
    assertEquals(300, banner.ad.item.dfp_ad_sizes.single().width)
    assertNotNull(banner.dfpView)
    // the server's own MRAID ad is served as it is, with its brand-safety keys
    stand.data.brandSafety["bs1"] = listOf("news")
    val mraid = flintAd("mraid", """{"id": "m1", "type": "mraid", "script": "<div>ad</div>", "size": {"width": 300, "height": 250}}""").apply { brandsafety = "bs1" }
    val served = load(PackageViewHolder.fetchFirstAvailableAd(listOf(mraid), 360, 640, false, true, false, AdQueryConfig(), emptyList()))
    assertEquals("mraid", served.ad.item.type)
    // The served item points back at its own holder.
    assertEquals(served, served.ad.item.adHolder)
    assertEquals(listOf("news"), served.brandSafetyKeys!!.keys)
    // a third-party network's ad, and a video ad where no video may go, leave the slot empty
    assertEquals("no-ad", load(PackageViewHolder.fetchFirstAvailableAd(listOf(flintAd("network", """{"id": "n"}""")), 360, 640, false, true, false, AdQueryConfig(), emptyList())).ad.ad_type)
    // Same call as for the network ad, but with the fifth argument set to false, the one slot
    // passes as video, so the vast ad has no place to go.
    assertEquals("no-ad", load(PackageViewHolder.fetchFirstAvailableAd(listOf(flintAd("vast", """{"id": "v", "type": "vast"}""")), 360, 640, false, false, false, AdQueryConfig(), emptyList())).ad.ad_type)
  }

  @Test
  fun fullScreenTemplateBecomesMraidItem() {
    // A custom format with a Script asset: the slot becomes an mraid item that carries that
    // script.
    MobileAds.registerAd("/unit/fsa", custom("11865507", "Script" to "<script>mraid.expand()</script>", "LineItemID" to "_"))
    val holder = slot(redirect("/unit/fsa"))
    assertEquals("mraid", holder.ad.item.type)
    assertEquals("<script>mraid.expand()</script>", holder.ad.item.script)
    // The item's width is set to 1 rather than taken from any asset.
    assertEquals(1, holder.ad.item.size.width)
    // A LineItemID of _ is dropped, so lineItemId stays null.
    assertNull(holder.ad.lineItemId)
  }

  @Test
  fun promotedCollectionPostAndStoryboardWithCompanion() {
    // The group and the section are the items the server returns for promo/coll and promo/story,
    // which the custom ads below name by CollectionID.
    val group = """{"id": "g1", "type": "group", "items": [{"id": "g1a", "type": "post", "title": "Inside"}]}"""
    val section = """{"id": "sec1", "type": "section", "title": "Travel", "remoteid": "flipboard/topic%2Ftravel"}"""
    stand.data.sections += SectionRecord("promo/coll", "Promo", items = mutableListOf(JsonParser.parseString(group).asJsonObject))
    stand.data.sections += SectionRecord("promo/story", "Story", items = mutableListOf(JsonParser.parseString(section).asJsonObject))
    MobileAds.registerAd("/unit/companion", NativeAd("Companion", null, "Co", null))
    // Promoted content has to be on for the collection format to be asked for, as the last
    // assertion of this test shows.
    val promoted = AdQueryConfig(allow300x250 = false, enablePromotedContent = true)
    MobileAds.registerAd("/unit/coll", custom("11863184", "CollectionID" to "promo/coll", "LineItemID" to "lc", "Advertiser" to "Trips", "CompanionAdID" to "/unit/companion"))
    val collection = slot(redirect("/unit/coll"), config = promoted)
    // The collection's first item, group g1, becomes the slot's item and takes Advertiser as
    // advertiserName; CompanionAdID names a second unit, whose ad is loaded as the companion.
    assertEquals("g1", collection.ad.item.id)
    assertEquals("Trips", collection.ad.item.advertiserName)
    assertEquals("Companion", collection.ad.dfp_companion_ad.ad.item.refersTo.title)

    MobileAds.registerAd("/unit/post", custom("12094409", "RemoteID" to "flipboard/topic%2Fscience", "CreativeID" to "cr1"))
    val post = slot(redirect("/unit/post"), config = promoted)
    // The post format resolves RemoteID to the item s1 and carries CreativeID over as creativeId.
    assertEquals("s1", post.ad.item.id)
    assertEquals("cr1", post.ad.creativeId)

    MobileAds.registerAd("/unit/story", custom("11917292", "CollectionID" to "promo/story", "SponsoredBy" to "Trips", "Presentedby" to "Trips Inc"))
    // The storyboard loads without promoted content; its Presentedby asset becomes presentedBy on
    // the wrapped item.
    val story = slot(redirect("/unit/story"))
    assertEquals("native-ad", story.ad.item.type)
    assertEquals("Trips Inc", story.ad.item.refersTo.presentedBy)
    // without promoted content allowed, the collection format is not asked for: no fill
    assertEquals("no-ad", slot(redirect("/unit/coll")).ad.ad_type)
  }

  @Test
  fun bannerSizesRequestsAndTrackingFlag() {
    // At 360 by 640 four sizes are offered, ending with 1x1; at 300 by 400 only 1x1 is left.
    val all = PackageViewHolder.getDfpBannerSizes(360, 640, AdQueryConfig(), false).map { "${it.width}x${it.height}" }
    assertEquals(listOf("300x250", "300x600", "360x470", "1x1"), all)
    assertEquals(listOf("1x1"), PackageViewHolder.getDfpBannerSizes(300, 400, AdQueryConfig(), false).map { "${it.width}x${it.height}" })
    // A minimum app version of 99.0 for 1x1 removes that size as well, leaving none; finally
    // restores the empty map so the setting does not reach other tests.
    Config.current().dfpMinAppVersionBanner = mapOf("1x1" to "99.0")
    try {
      assertTrue(PackageViewHolder.getDfpBannerSizes(300, 400, AdQueryConfig(), false).isEmpty())
    } finally {
      Config.current().dfpMinAppVersionBanner = emptyMap()
    }
    // List targeting values come out as strings, and the udid entry becomes the publisher-provided
    // id.
    val request = PackageViewHolder.buildAdRequest("https://a.example", null, mapOf("pos" to listOf(1, 2), "udid" to "u7"))
    assertEquals(listOf("1", "2"), request.customTargeting["pos"])
    assertEquals("u7", request.publisherProvidedId)
    // no advertising id on this device: no limit-ad-tracking flag
    assertNull(AdvertisingIdFetcher.instance.apply(0).get())
  }
}
