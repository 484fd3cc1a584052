/*
 * Tests FLToolbar inside an ItemActivity built around a sample story and the Science topic
 * section, served by an ApiServer loaded from the sample data file. start points the app's
 * preferences at that server, signs in user 1001 and builds the host screen. Every activity
 * controller a test makes goes into controllers, so stop destroys each before the server stops.
 * Tests press menu items through click, which runs the item's action and drains the main looper,
 * and use idleUntil to wait for work finished on other threads, such as server writes or saved
 * files.
 */
package flipboard.gui.actionbar

import android.app.AlertDialog
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import apiserver.ApiServer
import app.ads.ActionSheet
import app.ads.ItemOpener
import com.flipboard.composeBridge.ComposeBridgeActivity
import flipboard.activities.ItemActivity
import flipboard.core.R
import flipboard.gui.FollowButton
import flipboard.gui.board.HomeCarouselActivity
import flipboard.json.JsonUtil
import flipboard.model.FeedItem
import flipboard.model.UserInfo
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlipboardApp
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** The item screen's toolbar: its social menu, and the options its attributes and callers turn on. */
@RunWith(RobolectricTestRunner::class)
class FLToolbarTest {
  private lateinit var server: ApiServer
  private lateinit var host: ActivityController<ItemActivity>
  /**
   * The host and any screen opened during a test are listed here so stop destroys every one of
   * them.
   */
  private val controllers = mutableListOf<ActivityController<*>>()
  private val app get() = FlipboardApp.getInstance()

  /**
   * story() swaps IMAGE for an images URL on the running server, so saving the image hits the
   * route set up in start. isRead and canUnread are true, so the mark-unread item shows in the
   * menu.
   */
  private val storyJson = """{"id": "s1", "type": "post", "title": "A comet returns", "text": "It is back after 70 years.",
    "sourceURL": "https://news.example.org/comet", "sourceDomain": "news.example.org", "image": {"largeURL": "IMAGE"},
    "canRead": true, "canUnread": true, "isRead": true}"""
  /**
   * The ad unit id "/1234/science" under meta is what the DFP debug dialog is expected to show.
   */
  private val sectionJson = """{"remoteid": "flipboard/topic%2Fscience", "feedType": "topic", "title": "Science",
    "meta": {"adHints": {"gamAdUnit": {"unit_id": "/1234/science"}}}}"""

  /**
   * Each call parses a new FeedItem, so changing one item in a test leaves the others untouched.
   */
  private fun story() = JsonUtil.fromJson(storyJson.replace("IMAGE", "${server.url}images/comet.jpg").toByteArray(), FeedItem::class.java)

  private fun section() = JsonUtil.fromJson(sectionJson.toByteArray(), Section::class.java)

  @Before
  fun start() {
    server = ApiServer(File("stubs/apiserver/sample-data.json")).start()
    // Every GET under images answers with the bytes of "JPEG", which is what saving the image
    // writes to disk.
    server.route("GET", "images") { "JPEG".toByteArray() }
    // The server URL and the signed-in user are set before the host screen is built, so the screen
    // starts against this server as user 1001.
    app.getPreferences().edit().putString(FlipboardApp.SERVER_URL, server.url).commit()
    app.setSignedIn(UserInfo().apply { uid = "1001"; username = "reader" })
    // "test" is the origin passed with the story; it comes back as nav_from in the view-on-web
    // usage event.
    host = Robolectric.buildActivity(ItemActivity::class.java, ItemActivity.createIntent(app, story(), section(), "test")).setup()
    controllers += host
  }

  @After
  fun stop() {
    controllers.forEach { it.destroy() }
    server.stop()
  }

  /**
   * Unlike the shared idleUntil, this one checks the condition first, so a condition that already
   * holds returns without running the looper; otherwise it times out after 10 seconds.
   */
  private fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
  }

  private fun click(toolbar: FLToolbar, id: Int) {
    // performIdentifierAction returns false when no item has this id, so an absent menu item fails
    // here rather than later.
    assertTrue(toolbar.menu.performIdentifierAction(id, 0))
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun itemScreenShowsTheItemAndItsToolbarMenuActs() {
    val item = story()
    ItemOpener.open(host.get(), item, "test", section())
    // ItemOpener starts the item screen from the host; that intent is built into a second
    // ItemActivity, which is tracked for teardown.
    val opened = shadowOf(host.get()).nextStartedActivity
    val controller = Robolectric.buildActivity(ItemActivity::class.java, opened).setup().also { controllers += it }
    val activity = controller.get()
    assertEquals("A comet returns", activity.findViewById<TextView>(R.id.item_title).text.toString())
    assertEquals("https://news.example.org/comet", activity.findViewById<TextView>(R.id.item_link).text.toString())
    val toolbar = activity.findViewById<FLToolbar>(R.id.item_toolbar)
    // The toolbar title comes from the section, not from the story.
    assertEquals("Science", toolbar.title)
    val menu = toolbar.menu
    assertEquals(
      listOf(R.id.menu_like, R.id.menu_comment, R.id.menu_flip, R.id.menu_share_system, R.id.menu_save_image, R.id.menu_view_on_web,
        R.id.menu_mark_unread, R.id.menu_show_less_like_this, R.id.menu_report),
      (0 until menu.size()).map { menu.getItem(it).itemId },
    )
    // Exactly one FollowButton sits among the toolbar's direct children.
    val follow = (0 until toolbar.childCount).map(toolbar::getChildAt).filterIsInstance<FollowButton>().single()
    assertEquals(View.VISIBLE, follow.visibility)

    // The icons are compared by identity: liking replaces the drawable.
    val unliked = menu.findItem(R.id.menu_like).icon
    click(toolbar, R.id.menu_like)
    assertNotSame(unliked, menu.findItem(R.id.menu_like).icon)

    click(toolbar, R.id.menu_mark_unread)
    // Marking the story unread reaches the server off the main thread, so the test waits until
    // user 1001's unread list is ["s1"].
    idleUntil { server.data.unread["1001"] == listOf("s1") }

    // Each read of nextStartedActivity takes the next intent from the shadow's queue, so the
    // clicks and reads below must stay in the same order.
    val started = shadowOf(activity)
    click(toolbar, R.id.menu_flip)
    assertEquals(ComposeBridgeActivity::class.java.name, started.nextStartedActivity.component!!.className)
    click(toolbar, R.id.menu_share_system)
    assertEquals(Intent.ACTION_CHOOSER, started.nextStartedActivity.action)
    click(toolbar, R.id.menu_view_on_web)
    assertEquals("https://news.example.org/comet", started.nextStartedActivity.dataString)
    // The view-on-web event carries the "test" origin given when the host was built.
    assertEquals("test", UsageEvent.submitted.last { it.action == UsageEvent.EventAction.tap_view_on_web }.data[UsageEvent.CommonEventData.nav_from])

    click(toolbar, R.id.menu_report)
    assertTrue((ShadowDialog.getLatestDialog() as ActionSheet).findViewById<View>(R.id.action_sheet_title)!!.visibility == View.VISIBLE)
    click(toolbar, R.id.menu_show_less_like_this)
    // Show-less is the most recent usage event, and it opens an action sheet as well.
    assertEquals(UsageEvent.EventAction.tap_show_less, UsageEvent.submitted.last().action)
    assertTrue(ShadowDialog.getLatestDialog() is ActionSheet)

    click(toolbar, R.id.menu_save_image)
    // The image is saved to the app's external pictures folder, named after the item id, and the
    // file appears only after the download finishes.
    val saved = File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "s1.jpg")
    idleUntil { saved.isFile }

    // The back button is found by its content description.
    val back = ArrayList<View>().also { toolbar.findViewsWithText(it, app.getString(R.string.back_button), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
    back.single().performClick()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun aShownToolbarSetUpForAnotherItemFollowsThatItemsLikes() {
    val toolbar = host.get().findViewById<FLToolbar>(R.id.item_toolbar)
    val next = story()
    // The toolbar is set up again for a new FeedItem; changing that item's liked flag alone, with
    // no click, swaps the like icon.
    toolbar.setupMenu(section(), next, true, next, "test", true)
    val unliked = toolbar.menu.findItem(R.id.menu_like).icon
    next.isLiked = true
    assertNotSame(unliked, toolbar.menu.findItem(R.id.menu_like).icon)
  }

  @Test
  fun toolbarOptionsFromItsAttributesAndCallers() {
    val activity = host.get()
    // contentViews asks for the title, the loading indicator and the personalize button; the
    // toolbar is also marked inverted.
    val attrs = Robolectric.buildAttributeSet()
      .addAttribute(R.attr.contentViews, "title|loadingIndicator|personalizeButton")
      .addAttribute(R.attr.inverted, "true")
      .build()
    val toolbar = FLToolbar(activity, attrs)
    activity.setContentView(toolbar)
    // The indicator exists only because the attribute asked for it; the plain toolbar at the end
    // throws when it is read.
    assertNotNull(toolbar.loadingIndicator)
    toolbar.setTitle("Space")
    assertEquals("Space", toolbar.title)

    toolbar.showSectionHeader(section(), "test")
    // showSectionHeader puts a TextView holding the section's title among the toolbar's direct
    // children.
    assertTrue(listOf(toolbar).flatMap { t -> (0 until t.childCount).map(t::getChildAt) }.any { it is TextView && it.text == "Science" })

    toolbar.setupPersonalizeButton(section())
    // The personalize button is the one child whose content description matches its string, and
    // clicking it shows a dialog.
    val personalize = (0 until toolbar.childCount).map(toolbar::getChildAt).single { it.contentDescription == app.getString(R.string.personalize_button) }
    personalize.performClick()
    shadowOf(Looper.getMainLooper()).idle()
    assertNotNull(ShadowDialog.getLatestDialog())

    // The preference is set before addDfpDebugMenu, and the dialog then shows the section's ad
    // unit id.
    app.getPreferences().edit().putBoolean("pref_key_enable_dfp_debug_menu_in_toolbar", true).commit()
    toolbar.addDfpDebugMenu(section())
    click(toolbar, R.id.dfp_debug_menu)
    assertEquals("/1234/science", shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).message)

    // The settings item is added by hand; the toolbar's own handling of this id starts
    // FLPreferenceActivity.
    toolbar.menu.add(0, R.id.debug_settings, 0, "Settings")
    click(toolbar, R.id.debug_settings)
    assertEquals(FLPreferenceActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

    // configure with the partner id "partner-1" shows the read-more logo. Clicking the logo's
    // parent starts HomeCarouselActivity, passes the partner id as usage_partner_id and finishes
    // this screen.
    toolbar.configure(true, true, "partner-1")
    val logo = ArrayList<View>().also { toolbar.findViewsWithText(it, app.getString(R.string.read_more_on_flipboard), View.FIND_VIEWS_WITH_TEXT) }
    (logo.single().parent as View).performClick()
    val main = shadowOf(activity).nextStartedActivity
    assertEquals(HomeCarouselActivity::class.java.name, main.component!!.className)
    assertEquals("partner-1", main.getStringExtra("usage_partner_id"))
    assertTrue(activity.isFinishing)

    // Built with no attributes, the toolbar has no loading indicator, and reading it throws a
    // RuntimeException.
    val plain = FLToolbar(activity, Robolectric.buildAttributeSet().build())
    assertTrue(runCatching { plain.loadingIndicator }.exceptionOrNull() is RuntimeException)
  }
}
