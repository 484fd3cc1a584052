/*
 * Tests SponsoredMraidAdView and MraidAdItemView against StandInServer. The ad is a FeedItem
 * parsed from JSON; every tracking URL in it points at the server's v1/ads/track path and differs
 * only in its event parameter. The tests call the web view client's onPageFinished and the
 * mraidBridge JavaScript interface directly through Robolectric's shadow, and take started intents
 * from the activity's shadow. Tracking is checked by filtering the server's recorded ad events by
 * event value. waitFor turns an IllegalStateException from idleUntil into an AssertionError
 * listing every recorded event.
 */
package flipboard.gui

import ads.AdOptions
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.cards.PageHost
import com.google.gson.JsonParser
import flipboard.activities.ItemActivity
import flipboard.gui.section.item.MraidAdItemView
import flipboard.json.JsonUtil
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.service.AdManager
import java.util.TreeMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The MRAID ad views: the ad's script in a web view, its native actions, expanding and its tracking. */
@RunWith(RobolectricTestRunner::class)
class MraidAdViewsTest {
  /**
   * Each test builds a new server in setUp, so ad events from one test never show in another.
   */
  private lateinit var stand: StandInServer
  private val activity get() = stand.activity
  /**
   * The base of every tracking URL; each ad event adds its own event parameter, which events()
   * filters on.
   */
  private val track get() = "${stand.server.url}v1/ads/track"

  @Before
  fun setUp() {
    stand = StandInServer()
  }

  @After
  fun tearDown() = stand.stop()

  /**
   * Defaults to a 300 by 250 ad; preEmbedded sets the flintAd flag that the session tests turn on.
   */
  private fun ad(size: String = """{"width": 300, "height": 250}""", preEmbedded: Boolean = false): FeedItem = JsonUtil.fromJson("""
    {"id": "m1", "type": "mraid", "script": "<div>Hello ad</div>", "size": $size, "clickTrackingUrls": ["$track?event=click"],
     "metricValues": {"viewed": "$track?event=viewed", "tap_to_expand": "$track?event=expand", "collapse": "$track?event=collapse"},
     "flintAd": {"ad_id": "f1", "ad_type": "mraid", "impression_tracking_urls": ["$track?event=impression"], "opensdk_preembedded": $preEmbedded}}
  """.toByteArray(), FeedItem::class.java)

  /**
   * The AdManager is set before setAd, so it is in place when the ad loads.
   */
  private fun sponsored(item: FeedItem = ad()) = SponsoredMraidAdView(activity, null).also {
    activity.setContentView(FrameLayout(activity).apply { addView(it) })
    it.adManager = AdManager(activity, false, AdOptions(), { TreeMap() }, {})
    it.setAd(item)
  }

  /**
   * MraidAdItemView keeps its MraidView in mraid_container; the sponsored view keeps it in
   * homescreen_mraid_ad_container.
   */
  private fun View.mraid(): MraidView = findViewById(if (this is MraidAdItemView) flipboard.core.R.id.mraid_container else flipboard.core.R.id.homescreen_mraid_ad_container)

  /** The ad's page finished loading in the web view. */
  private fun MraidView.pageFinished() = shadowOf(webView).webViewClient.onPageFinished(webView, "https://localhost/")

  /**
   * Returns the object the view registered under the name "mraidBridge", so tests call the ad's
   * native actions as its script would.
   */
  private fun MraidView.bridge() = shadowOf(webView).getJavascriptInterface("mraidBridge") as MraidView.Bridge

  /**
   * The recorded events are copied before filtering.
   */
  private fun events(event: String) = stand.data.adEvents.toList().filter { it["event"] == event }

  private fun waitFor(condition: () -> Boolean) = try { idleUntil(condition) } catch (e: IllegalStateException) { throw AssertionError(stand.data.adEvents.toString()) }

  /**
   * Peeks until an intent is recorded, then takes it off the queue, so the next call waits for the
   * next intent.
   */
  private fun started(): Intent {
    idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
    return shadowOf(activity).nextStartedActivity
  }

  /**
   * The ad's HTML is loaded once with the MRAID script; a second setAd does not reload it.
   */
  @Test
  fun showsScriptOnceScaledToFitAndPauses() {
    val view = sponsored()
    val web = shadowOf(view.mraid().webView)
    assertTrue("<div>Hello ad</div>" in web.lastLoadDataWithBaseURL.data)
    assertTrue("mraid" in web.lastLoadDataWithBaseURL.data)
    view.setAd(ad().apply { script = "<div>Other</div>" })
    assertFalse("Other" in web.lastLoadDataWithBaseURL.data)
    // 200 px is narrower than the ad's 300, so the MraidView is scaled down below 1.
    view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
    assertTrue(view.mraid().scaleX < 1f)
    // A 1 by 1 ad gets no left padding.
    val pixel = sponsored(ad("""{"width": 1, "height": 1}"""))
    assertEquals(0, pixel.paddingLeft)
    view.pauseMraidView()
    assertTrue(web.wasOnPauseCalled())
  }

  /**
   * Each native action starts the matching intent, and each one also sends a click event, four in
   * all.
   */
  @Test
  fun nativeActionsReportTheClickFirst() {
    val bridge = sponsored().mraid().bridge()
    bridge.open("https://ads.example/landing")
    assertEquals("https://ads.example/landing", started().dataString)
    bridge.open("tel:5551234")
    // A tel: address opens the dialer and an sms: address opens a SENDTO intent.
    assertEquals(Intent.ACTION_DIAL, started().action)
    bridge.open("sms:5551234")
    assertEquals(Intent.ACTION_SENDTO, started().action)
    bridge.playVideo("https://ads.example/clip.mp4")
    assertEquals(ItemActivity::class.java.name, started().component?.className)
    waitFor { events("click").size == 4 }
  }

  @Test
  fun expandsAndBackCollapses() {
    val mraid = sponsored().mraid()
    // The page is marked loaded before the ad asks to expand.
    mraid.pageFinished()
    mraid.bridge().expand()
    idleUntil { mraid.state == "expanded" }
    // The first back collapses the ad instead of leaving, and tracks one expand and one collapse.
    activity.onBackPressedDispatcher.onBackPressed()
    assertEquals("default", mraid.state)
    waitFor { events("expand").size == 1 && events("collapse").size == 1 }
    activity.onBackPressedDispatcher.onBackPressed()
    // With the ad collapsed, the next back finishes the activity.
    assertTrue(activity.isFinishing)
  }

  /**
   * Becoming visible tells the pre-embedded ad's session of the impression; becoming hidden sends
   * the viewed event with its visible time.
   */
  @Test
  fun impressionSessionAndViewedTime() {
    var loaded = false
    val view = SponsoredMraidAdView(activity, null).apply { onMraidViewLoaded = { loaded = true } }
    activity.setContentView(view)
    view.adManager = AdManager(activity, false, AdOptions(), { TreeMap() }, {})
    view.setAd(ad(preEmbedded = true))
    val web = shadowOf(view.mraid().webView)
    view.mraid().pageFinished()
    // The view is loaded before it becomes visible, so the impression can go to the page's script.
    idleUntil { loaded }
    view.onVisibilityChanged(true)
    assertTrue("adSession.impression" in web.lastEvaluatedJavascript)
    view.onVisibilityChanged(false)
    waitFor { events("impression").size == 1 && events("viewed").singleOrNull()?.get("visible_ms") != null }
  }

  @Test
  fun feedItemViewTracksImpressionOnceAndOpensItsMenu() {
    val section = section("""{"remoteid": "flipboard/topic%2Fscience", "feedType": "topic", "title": "Science", "service": "flipboard"}""")
    val view = MraidAdItemView(activity)
    activity.setContentView(view)
    view.bindItem(null, section, ad())
    assertTrue("<div>Hello ad</div>" in shadowOf(view.mraid().webView).lastLoadDataWithBaseURL.data)
    // Active, inactive, then active again: the impression is logged once, and the server records
    // one impression event.
    view.onActiveChanged(true)
    view.onActiveChanged(false)
    view.onActiveChanged(true)
    assertTrue(view.item.flintAd.impressionLogged)
    view.mraid().bridge().open("https://ads.example/landing")
    assertEquals("https://ads.example/landing", started().dataString)
    waitFor { events("impression").size == 1 && events("click").size == 1 }
    (view.getChildAt(view.childCount - 1)).performClick()
    idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
    assertNotNull(ShadowDialog.getLatestDialog())
  }

  /**
   * A card that became active before its page loaded tells the session of the impression as soon
   * as the page finishes.
   */
  @Test
  fun feedCardSeenBeforeItsPageLoadsTellsItsSessionOnceLoaded() {
    val view = MraidAdItemView(activity)
    activity.setContentView(view)
    view.bindItem(null, null, ad(preEmbedded = true))
    view.onActiveChanged(true)
    view.mraid().pageFinished()
    assertTrue("adSession.impression" in shadowOf(view.mraid().webView).lastEvaluatedJavascript)
  }

  @Test
  fun homeScreenPageShowsTheServersAdSeenAndPausedWithThePage() {
    // The server's ad for the "homescreen" placement, with its own script, size and tracking URLs.
    stand.data.ads["homescreen"] = mutableListOf(JsonParser.parseString("""{"ad_id": "h1", "ad_type": "mraid", "opensdk_preembedded": true,
      "impression_tracking_urls": ["$track?event=impression"], "item": {"id": "h1", "type": "mraid", "script": "<div>Home offer</div>",
      "size": {"width": 320, "height": 50}, "metricValues": {"viewed": "$track?event=viewed"}}}""").asJsonObject)
    val host = PageHost(stand)
    val page = host.open(section("""{"remoteid": "flipboard/topic%2Fscience", "feedType": "topic", "title": "Science", "service": "flipboard"}"""), inCarousel = true)
    // The ad is added as the last child of the view two levels above the page's recycler.
    val wrapper = host.recycler.parent.parent as ViewGroup
    host.waitFor { wrapper.getChildAt(wrapper.childCount - 1) is SponsoredMraidAdView }
    val mraid = wrapper.getChildAt(wrapper.childCount - 1).mraid()
    val web = shadowOf(mraid.webView)
    assertTrue("<div>Home offer</div>" in web.lastLoadDataWithBaseURL.data)
    mraid.pageFinished()
    idleUntil { "adSession.impression" in web.lastEvaluatedJavascript }
    // Deactivating the page pauses the ad's web view.
    page.setActive(false, false)
    assertTrue(web.wasOnPauseCalled())
    waitFor { events("impression").size == 1 && events("viewed").size == 1 }
    // Closing the host ends the page opened for this test.
    host.close()
  }
}
