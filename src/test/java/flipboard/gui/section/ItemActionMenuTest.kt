/*
 * Exercises ItemActionMenu's overflow, report and show-less sheets on a real ItemActivity against
 * an ApiServer loaded from sample data. Checks read the server's recorded data, the item's own
 * flags, started intents and UsageEvent records. start() runs the server, points SERVER_URL at it,
 * signs in, opens the item screen for the story in the Science topic and registers the feed-event
 * observer that shows banners. Sheets are found as the latest ActionSheet dialog and driven
 * through their row views. Each tap or submit idles the main looper once, and idleUntil polls
 * while server calls finish elsewhere. stop() runs the banner timers out before destroying the
 * activity and the server.
 */
package flipboard.gui.section

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import apiserver.ApiServer
import apiserver.board
import app.ads.ActionSheet
import com.flipboard.composeBridge.ComposeBridgeActivity
import flipboard.activities.ItemActivity
import flipboard.core.R
import flipboard.json.JsonUtil
import flipboard.model.FeedItem
import flipboard.model.UserInfo
import flipboard.service.FeedService
import flipboard.service.FlipboardApp
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowToast

/** The item overflow sheet, the report and show-less sheets, and the banners they end in. */
@RunWith(RobolectricTestRunner::class)
class ItemActionMenuTest {
  private lateinit var server: ApiServer
  private lateinit var controller: ActivityController<ItemActivity>
  private val app get() = FlipboardApp.getInstance()
  private val activity get() = controller.get()
  /**
   * Read from the server's data on every access, so it reflects changes the server has made.
   */
  private val magazine get() = server.data.magazines.first { it.magazineTarget == "magazine/501" }

  /**
   * An "activity" item with an ActivityPub domain and an author link: this yields the fediverse
   * boost, bookmark and follow rows and "Mute Ada Byron". Its sourceURL keeps a "#top" fragment,
   * which View on web keeps and Copy link drops.
   */
  private val fediverseItem = """{"id": "f1", "type": "post", "service": "activity", "socialActivityId": "oid-f1",
    "sourceURL": "https://social.example/@ada/1#top", "activityPubServiceDomain": "social.example", "userid": "2001",
    "authorDisplayName": "Ada Byron", "authorUsername": "ada",
    "authorSectionLink": {"remoteid": "activity/user%2F2001", "userID": "2001", "authorDisplayName": "Ada Byron", "service": "activity"}}"""
  /**
   * The source domain feeds the "Mute news.example.org" rows, the image gives "Save image", and
   * relatedTopics give the #Science and #Space rows. The reason's board link b1 is the board that
   * show-less edits; some tests strip it to get the board-less behaviour.
   */
  private val storyItem = """{"id": "s1", "type": "post", "title": "A comet returns", "sourceURL": "https://news.example.org/comet",
    "sourceDomain": "news.example.org", "image": {"largeURL": "IMAGE"},
    "relatedTopics": [{"remoteid": "flipboard/topic%2Fscience", "title": "Science", "feedType": "topic"},
                      {"remoteid": "flipboard/topic%2Fspace", "title": "Space", "feedType": "topic"}],
    "reason": {"text": "Because you follow Science", "sectionLinks": [
      {"remoteid": "flipboard/board%2Fb1", "title": "My Science", "feedType": "board"},
      {"remoteid": "flipboard/topic%2Fscience", "title": "Science", "feedType": "topic"}]}}"""
  /**
   * Both getters build a new Section on each read, so state set on one, such as items or
   * pinnedItemId, survives only in a local (see the pin steps).
   */
  private val magazineSection get() = section("""{"remoteid": "flipboard/magazine%2F501", "feedType": "magazine", "title": "Weekend Reads",
    "authorUserId": "1001", "meta": {"magazineTarget": "magazine/501"}}""")
  private val topicSection get() = section("""{"remoteid": "flipboard/topic%2Fscience", "feedType": "topic", "title": "Science"}""")

  /**
   * The IMAGE placeholder becomes a URL on the running server, whose "images" route answers with
   * the bytes "JPEG". A saved image can then be compared by its content.
   */
  private fun item(json: String): FeedItem = JsonUtil.fromJson(json.replace("IMAGE", "${server.url}images/comet.jpg").toByteArray(), FeedItem::class.java)

  private fun section(json: String): Section = JsonUtil.fromJson(json.toByteArray(), Section::class.java)

  @Before
  fun start() {
    server = ApiServer(File("stubs/apiserver/sample-data.json")).start()
    server.route("GET", "images") { "JPEG".toByteArray() }
    // commit writes synchronously, so the URL is stored before the login call below goes out.
    app.getPreferences().edit().putString(FlipboardApp.SERVER_URL, server.url).commit()
    // the account as the server signs it in: connected to the fediverse
    app.setSignedIn(app.getApiClient().api().login("reader", "", null).blockingFirst())
    val intent = ItemActivity.createIntent(app, item(storyItem), topicSection, "test")
    controller = Robolectric.buildActivity(ItemActivity::class.java, intent).setup()
    // Banners appear only in the content view given here; shows() and the Undo lookup depend on
    // this registration.
    ItemActionMenu.observeFeedEvents(activity, activity.findViewById(android.R.id.content))
  }

  @After
  fun stop() {
    // the banners shown go when their time is up, so that the next test's banners show
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10))
    controller.destroy()
    server.stop()
  }

  /**
   * Sleeps between idles so that work on other threads, such as server requests, can finish. Once
   * the condition holds it idles once more, so callbacks posted by that work run before the
   * assertions. Fails with "timed out" after 10 s.
   */
  private fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * The cast fails if the latest dialog is not an ActionSheet, e.g. the AlertDialog of an
   * offensive report.
   */
  private fun sheet(): ActionSheet = ShadowDialog.getLatestDialog() as ActionSheet

  private fun overflow(item: FeedItem, section: Section): ActionSheet {
    // Every overflow here passes the same flags, so row sets differ only by item and section.
    ItemActionMenu.showItemOverflow(activity, activity.window.decorView, item, section, true, true, true, false, false)
    shadowOf(Looper.getMainLooper()).idle()
    return sheet()
  }

  /**
   * Rows are the children of action_sheet_items in order; rowTitles takes each row's first
   * TextView, depth-first, as its title.
   */
  private fun rows(sheet: ActionSheet): List<View> = sheet.findViewById<LinearLayout>(R.id.action_sheet_items)!!.let { list -> (0 until list.childCount).map(list::getChildAt) }

  private fun texts(root: View): List<String> = when (root) {
    is TextView -> listOf(root.text.toString())
    is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
    else -> emptyList()
  }

  private fun rowTitles(sheet: ActionSheet) = rows(sheet).map { texts(it).first() }

  /** Taps the row showing [title]; for a toggle row, its button showing [button]. */
  private fun tap(sheet: ActionSheet, title: String, button: String? = null) {
    // first throws when no row has the title, so a missing row fails the test here.
    val row = rows(sheet).first { texts(it).first() == title }
    if (button == null) row.performClick() else find(row, button)!!.performClick()
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Skips any view that is not VISIBLE along with its children, so a hidden button or banner
   * counts as absent; returns the first match depth-first.
   */
  private fun find(root: View, text: String): View? = when {
    root.visibility != View.VISIBLE -> null
    root is TextView && root.text.toString() == text -> root
    root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
    else -> null
  }

  private fun shows(text: String): Boolean = find(activity.window.decorView, text) != null

  private fun submit(sheet: ActionSheet) {
    sheet.findViewById<View>(R.id.action_sheet_submit)!!.performClick()
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * last throws if no event with that action was submitted.
   */
  private fun lastEvent(action: UsageEvent.EventAction) = UsageEvent.submitted.last { it.action == action }

  @Test
  fun overflowOffersTheItemsActionsAndRunsThemAgainstTheServer() {
    val item = item(fediverseItem)
    // Puts f1 into magazine 501 on the server so that Remove has something to remove.
    magazine.items += com.google.gson.JsonParser.parseString("""{"id": "f1"}""").asJsonObject
    val sheet = overflow(item, magazineSection)
    // The magazine section offers Remove and Promote to cover; the topic section does not offer
    // Remove (next test).
    assertEquals(
      listOf("Boost on the fediverse", "Bookmark on the fediverse", "Follow Ada Byron on the fediverse", "Like",
        "Pin to top", "Flip into a magazine", "Share", "View on web", "Copy link", "Report", "Remove", "Promote to cover"),
      rowTitles(sheet),
    )
    // Merely opening the overflow logs tap_item_overflow.
    assertEquals(UsageEvent.EventAction.tap_item_overflow, UsageEvent.submitted.last().action)

    tap(sheet, "Bookmark on the fediverse")
    idleUntil { item.isBookmarked }
    // The server stores the socialActivityId oid-f1, not the item id f1.
    assertEquals(listOf("oid-f1"), server.data.bookmarks["1001"])
    // Once bookmarked the row reads "Bookmarked on the fediverse", and tapping it removes the
    // bookmark.
    tap(overflow(item, magazineSection), "Bookmarked on the fediverse")
    idleUntil { !item.isBookmarked }

    tap(overflow(item, magazineSection), "Follow Ada Byron on the fediverse")
    idleUntil { server.data.followedUsers["1001"] == listOf("2001") }

    tap(overflow(item, magazineSection), "Like")
    // Checked without polling: the flag is already set when the tap's looper idle ends.
    assertTrue(item.isLiked)

    // Held in a local because magazineSection builds a new Section on each read.
    val section = magazineSection
    val other = item(storyItem)
    section.items += listOf(item, other)
    tap(overflow(item, section), "Pin to top")
    idleUntil { item.pinned }
    assertEquals("f1", magazine.pinnedItem)
    assertEquals("f1", section.pinnedItemId)
    // Pinning updates the server magazine and the local section, then shows a success toast.
    assertEquals(app.getString(R.string.item_pin_message_success), ShadowToast.getTextOfLatestToast())
    // a second pin takes the first one's place
    tap(overflow(other, section), "Pin to top")
    idleUntil { other.pinned }
    // The section keeps one pinned item, so the earlier one loses its flag.
    assertFalse(item.pinned)
    // A pinned item's row reads "Unpin"; unpinning clears the magazine's pinnedItem to null.
    tap(overflow(other, section), "Unpin")
    idleUntil { !other.pinned }
    assertNull(magazine.pinnedItem)

    tap(overflow(item, magazineSection), "Copy link")
    // Copy link drops the "#top" fragment that View on web keeps below.
    assertEquals("https://social.example/@ada/1", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

    tap(overflow(item, magazineSection), "Promote to cover")
    idleUntil { magazine.coverItem == "f1" }
    tap(overflow(item, magazineSection), "Remove")
    idleUntil { magazine.items.none { it["id"].asString == "f1" } }

    // Each nextStartedActivity pops the oldest recorded start, so every tap is matched with its
    // own intent.
    val started = shadowOf(activity)
    tap(overflow(item, magazineSection), "Flip into a magazine")
    started.nextStartedActivity.let {
      assertEquals(ComposeBridgeActivity::class.java.name, it.component!!.className)
      // Flip opens ComposeBridgeActivity with no target service, while Boost below targets
      // "activity" and skips magazine selection.
      assertNull(it.getStringExtra("targetServiceId"))
    }
    tap(overflow(item, magazineSection), "Boost on the fediverse")
    started.nextStartedActivity.let {
      assertEquals("activity", it.getStringExtra("targetServiceId"))
      assertTrue(it.getBooleanExtra("skipMagazineSelection", false))
    }
    tap(overflow(item, magazineSection), "Share")
    // Share is wrapped in a chooser intent.
    assertEquals(Intent.ACTION_CHOOSER, started.nextStartedActivity.action)
    tap(overflow(item, magazineSection), "View on web")
    assertEquals("https://social.example/@ada/1#top", started.nextStartedActivity.dataString)
    assertEquals("layout_overflow", lastEvent(UsageEvent.EventAction.tap_view_on_web).data[UsageEvent.CommonEventData.nav_from])
    // None of the later actions undid the earlier like.
    assertTrue(item.isLiked)
  }

  @Test
  fun overflowMutesTheSourceAndSavesTheImage() {
    val story = item(storyItem)
    val sheet = overflow(story, topicSection)
    assertTrue("Save image" in rowTitles(sheet))
    assertFalse("Remove" in rowTitles(sheet))
    // The domain mute is stored on the server as "domain:news.example.org", kept in
    // FeedService.mutedDomains and logged as a show_less event with method mute_domain.
    tap(sheet, "Mute news.example.org")
    idleUntil { server.data.mutes["1001"] == listOf("domain:news.example.org") }
    assertTrue("news.example.org" in app.getFeedService().mutedDomains)
    assertEquals("mute_domain", lastEvent(UsageEvent.EventAction.show_less).data[UsageEvent.CommonEventData.method])

    tap(overflow(item(fediverseItem), topicSection), "Mute Ada Byron")
    // An author mute is stored as "user:" plus the item's userid, here 2001.
    idleUntil { server.data.mutes["1001"]!!.contains("user:2001") }

    tap(overflow(story, topicSection), "Save image")
    // Saved in the app's external Pictures directory under the item id plus ".jpg", so item s1
    // becomes s1.jpg.
    val saved = File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "s1.jpg")
    idleUntil { saved.isFile }
    assertEquals("JPEG", saved.readText())
  }

  @Test
  fun reportSheetFlagsTheItemAndEndsInBanners() {
    val story = item(storyItem)
    // Report opens a second sheet listing the reasons.
    tap(overflow(story, topicSection), "Report")
    var report = sheet()
    assertEquals(
      listOf("It is off topic", "It is behind a paywall", "Intrusive ads", "It infringes my rights", "It is offensive",
        "It is sexually explicit", "It is objectionable"),
      rowTitles(report),
    )
    tap(report, "It is off topic")
    val offTopic = sheet()
    // The off-topic sheet names each related topic; picking Space and submitting sends a flag with
    // type offtopic, section set to Space's remoteid and oid set to the item id.
    tap(offTopic, "This story is not about Space")
    submit(offTopic)
    idleUntil { server.data.flags.any { it["type"] == "offtopic" } }
    assertEquals("flipboard/topic%2Fspace", server.data.flags.last()["section"])
    assertEquals("s1", server.data.flags.last()["oid"])
    // The show_less event targets the topic's title, not its remoteid.
    assertEquals("Space", lastEvent(UsageEvent.EventAction.show_less).data[UsageEvent.CommonEventData.target_id])
    assertTrue(shows(app.getString(R.string.thank_you_feedback)))

    // Opens the reason sheet directly, without the overflow.
    ItemActionMenu.showReportMenu(activity, story, topicSection, "detail")
    tap(sheet(), "It is behind a paywall")
    // Paywall is flagged straight from its row, with no further sheet or dialog.
    idleUntil { server.data.flags.any { it["type"] == "paywall" } }

    ItemActionMenu.showReportMenu(activity, story, topicSection, "detail")
    tap(sheet(), "It is offensive")
    (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    idleUntil { server.data.flags.any { it["type"] == "offensive" } }
    assertTrue(shows(app.getString(R.string.hidden_item_text_marked_inappropriate)))
    assertEquals("offensive", lastEvent(UsageEvent.EventAction.report).data[UsageEvent.CommonEventData.target_id])
    assertEquals(1, lastEvent(UsageEvent.EventAction.report).data[UsageEvent.CommonEventData.success])

    ItemActionMenu.showReportMenu(activity, story, topicSection, "detail")
    tap(sheet(), "It infringes my rights")
    report = sheet()
    tap(report, "Copyright")
    assertEquals("${server.url}legal/copyright", shadowOf(activity).nextStartedActivity.dataString)
    // The report is logged as made (success 1), then the sheet's dismissal logs one not made.
    assertTrue(UsageEvent.submitted.any { it.data[UsageEvent.CommonEventData.target_id] == "infringe_copyright" && it.data[UsageEvent.CommonEventData.success] == 1 })
  }

  @Test
  fun showLessWithTheItemsBoardRemovesExcludesAndMutes() {
    // Making Science one of the user's sections gives its row a toggle for a followed topic:
    // Remove when the reason names a board, Unfollow when it does not.
    app.currentUser().setSections(listOf(topicSection))
    ItemActionMenu.showShowLessMenu(activity, item(storyItem), topicSection, null, "layout_overflow")
    val sheet = sheet()
    // Rows load asynchronously, so the test waits until all three are present.
    idleUntil { rows(sheet).size == 3 }
    assertEquals(listOf("#Science", "#Space", "Mute news.example.org"), rowTitles(sheet))
    tap(sheet, "#Science", "Remove")
    tap(sheet, "#Space", "Less")
    tap(sheet, "#Space", "Hide")
    tap(sheet, "Mute news.example.org", "Hide")
    // Nothing reaches the server before submit. Afterwards, board b1 has Science removed from its
    // subsections and Space in its exclusions, and two negative preferences and a mute are
    // recorded.
    submit(sheet)
    val board = server.board("flipboard/board%2Fb1")!!.board!!
    idleUntil { board.version == 4 }
    assertEquals(listOf("flipboard/topic%2Ftechnology"), board.subsections)
    assertEquals(listOf("flipboard/topic%2Fspace"), board.exclusions)
    idleUntil { server.data.negativePreferences.size == 2 && server.data.mutes["1001"] != null }
    assertEquals(setOf("topic" to "flipboard/topic%2Fspace", "url" to "https://news.example.org/comet"),
      server.data.negativePreferences.map { it["type"] to it["entity"] }.toSet())
    // A current epoch time is about 1.7e12 in milliseconds and about 1.7e9 in seconds, so staying
    // under 1e10 checks that ts is in seconds.
    assertTrue(server.data.negativePreferences.all { it["ts"]!!.toLong() < 10_000_000_000 })
    assertEquals("Space", UsageEvent.submitted.last { it.data[UsageEvent.CommonEventData.method] == "not_interesting" }.data[UsageEvent.CommonEventData.target_id])
    assertTrue(shows(app.getString(R.string.thank_you_feedback)))
  }

  @Test
  fun showLessWithBoardInfoUnfollowsAFollowedTopic() {
    // The server records that user 1001 follows Science.
    server.data.follows["1001"] = mutableListOf("flipboard/topic%2Fscience")
    app.currentUser().setSections(listOf(topicSection))
    // With the board link gone from the reason, the Science row offers Unfollow instead of Remove.
    val story = item(storyItem.replace("""{"remoteid": "flipboard/board%2Fb1", "title": "My Science", "feedType": "board"},""", ""))
    ItemActionMenu.showShowLessMenu(activity, story, topicSection, null, "layout_overflow")
    val sheet = sheet()
    idleUntil { rows(sheet).size == 3 }
    assertEquals(listOf("#Science", "#Space", "Mute news.example.org"), rowTitles(sheet))
    tap(sheet, "#Science", "Unfollow")
    submit(sheet)
    idleUntil { server.data.follows["1001"]!!.isEmpty() }
    // topicSection builds a fresh Section here, so the unfollow shows beyond the instance the
    // sheet used.
    assertFalse(topicSection.isFollowing)
  }

  @Test
  fun showLessInABoardTheServerNoLongerHasOffersNoHiding() {
    // Board id "gone" has no board on the server, so the Space row keeps Less but offers no Hide.
    val gone = section("""{"remoteid": "flipboard/board%2Fgone", "feedType": "board", "title": "Old Science", "boardId": "gone"}""")
    val story = item(storyItem.replace("""{"remoteid": "flipboard/board%2Fb1", "title": "My Science", "feedType": "board"},""", ""))
    ItemActionMenu.showShowLessMenu(activity, story, gone, null, "layout_overflow")
    val sheet = sheet()
    idleUntil { "#Space" in rowTitles(sheet) }
    val space = rows(sheet).first { texts(it).first() == "#Space" }
    assertNotNull(find(space, "Less"))
    assertNull(find(space, "Hide"))
  }

  @Test
  fun mutedSourceBannerUndoesTheMute() {
    tap(overflow(item(storyItem), topicSection), "Mute news.example.org")
    // The mute ends in a banner whose Undo button reverses it.
    idleUntil { shows("news.example.org muted") }
    assertEquals(listOf("domain:news.example.org"), server.data.mutes["1001"])
    find(activity.window.decorView, "Undo")!!.performClick()
    idleUntil { server.data.mutes["1001"]!!.isEmpty() }
    assertFalse(shows("news.example.org muted"))
    // Undo clears both the server's mute list and the local muted domains, and the banner goes.
    assertFalse("news.example.org" in app.getFeedService().mutedDomains)
  }

  @Test
  fun pinRefusedByTheServerLeavesTheItemAndSaysSo() {
    // Authored by 1001 locally, so Pin is offered, but the server refuses to pin for magazine 9.
    val notMine = section("""{"remoteid": "flipboard/magazine%2F9", "feedType": "magazine", "authorUserId": "1001", "meta": {"magazineTarget": "magazine/9"}}""")
    val item = item(storyItem)
    tap(overflow(item, notMine), "Pin to top")
    idleUntil { ShadowToast.getTextOfLatestToast() != null }
    assertEquals(app.getString(R.string.something_wrong_error_message), ShadowToast.getTextOfLatestToast())
    // A refused pin shows the generic error toast and leaves the item unpinned.
    assertFalse(item.pinned)
  }
}
