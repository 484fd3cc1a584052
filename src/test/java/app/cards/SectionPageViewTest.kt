/*
 * Opens sections through PageHost, or as full SectionActivity screens, against the server object.
 * It checks the page's list, its action bar and its menus, then compares them with what the server
 * data holds afterwards. Tests change that data (sections, favorites, mutes, blocked users,
 * magazines) and wait with waitFor until the page or the data shows the change. bar takes the
 * action bar from the page's root, pull triggers a refresh as a pull gesture would, and tapInMenu
 * opens a row's overflow sheet and taps one of its entries. The findViewOf helpers at the end
 * search a view tree by class.
 */
package app.cards

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonParser
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.SectionActivity
import flipboard.gui.StandInServer
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.findText
import flipboard.core.R
import flipboard.gui.section
import flipboard.gui.section.ItemActionMenu
import flipboard.service.FlipboardApp
import flipboard.toolbox.usage.UsageEvent
import helpers.SectionModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import views.SectionOpener

/** The section page: its feed from the server, refresh, saved position, action bar and live updates. */
@RunWith(RobolectricTestRunner::class)
class SectionPageViewTest {
  private lateinit var stand: StandInServer
  private lateinit var host: PageHost
  /**
   * A getter, so each use builds a new Section and no state carries over between tests.
   */
  private val science get() = section("""{"remoteid": "flipboard/topic%2Fscience", "feedType": "topic", "title": "Science", "service": "flipboard", "supportsPersonalization": true}""")

  @Before
  fun setUp() {
    stand = StandInServer()
    host = PageHost(stand)
  }

  @After
  fun tearDown() {
    host.close()
    stand.stop()
  }

  /**
   * Expects the root view to be a ViewGroup with the action bar as its first child; any other
   * layout fails with ClassCastException.
   */
  private fun bar(page: SectionPageView) = page.getRootViewOverride().let { (it as android.view.ViewGroup).getChildAt(0) as CustomFeedAction }

  private fun openLoaded(): SectionPageView = host.open(science).also { host.waitForText("A comet returns") }

  private fun nextStarted(): Intent = shadowOf(host.activity).nextStartedActivity

  @Test
  fun feedLoadsFromServerAndStopsSpinner() {
    val page = host.open(science)
    host.waitForText("A comet returns")
    // The second story may not be bound yet if it lies below the screen, so it may appear either
    // in the shown texts or in the feed items.
    assertTrue("Deep sea lights" in host.texts() || page.getFeedItems().any { it.title == "Deep sea lights" })
    assertEquals(listOf("s1", "s2"), page.getFeedItems().map { it.id })
    // The spinner must be off once the feed has loaded.
    assertFalse(host.activity.window.decorView.findViewOf<SwipeRefreshLayout>().isRefreshing)
  }

  @Test
  fun unknownSectionFailsAndStopsSpinner() {
    // The server does not know this remote id, so the load fails.
    host.open(section("""{"remoteid": "flipboard/topic%2Fnone", "feedType": "topic", "title": "None"}"""))
    val refresh = host.activity.window.decorView.findViewOf<SwipeRefreshLayout>()
    // The test needs only the spinner to stop and the feed to stay empty.
    host.waitFor { !refresh.isRefreshing }
    assertTrue(host.page.getFeedItems().isEmpty())
  }

  /** Pulls the page down, as the user does to refresh it. */
  private fun pull() {
    // Reads SwipeRefreshLayout's private mListener field through reflection and calls onRefresh
    // directly, as a finished pull would; this depends on that field name.
    val refresh = host.activity.window.decorView.findViewOf<SwipeRefreshLayout>()
    (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
  }

  @Test
  fun pullToRefreshShowsNewItems() {
    host.open(science)
    host.waitForText("A comet returns")
    // The new story goes in at index 0, so after the refresh it must be first.
    stand.data.sections.first { it.remoteid == "flipboard/topic%2Fscience" }.items.add(0, JsonParser.parseString(
      """{"id": "s9", "type": "post", "title": "New moon found", "sourceURL": "https://news.example.org/moon", "image": {"largeURL": "http://localhost:9/images/moon.jpg"}}""").asJsonObject)
    pull()
    host.waitForText("New moon found")
    assertEquals("s9", host.page.getFeedItems().first().id)
  }

  @Test
  fun scrollPositionIsSavedAndRestored() {
    // The model keeps saved positions across opens, so the same model is passed to the second
    // open.
    val model = SectionModel("home")
    val section = science
    host.open(section, model, inCarousel = true)
    host.waitForText("A comet returns")
    // scrollBy moves the list at once; the short smooth scroll followed by stopScroll takes the
    // list through settling and then idle scroll states, which is when the position is expected to
    // be saved.
    host.recycler.scrollBy(0, 2000)
    host.recycler.smoothScrollBy(0, 1)
    host.recycler.stopScroll()
    val saved = model.getSavedPositions()[section]
    // The position is saved as an item id, not as an adapter position.
    assertEquals("s2", saved)
    host.close()
    host.open(section, model, inCarousel = true)
    host.waitFor { host.page.getFeedItems().isNotEmpty() && host.recycler.childCount > 0 }
    val first = (host.recycler.layoutManager as androidx.recyclerview.widget.LinearLayoutManager).findFirstVisibleItemPosition()
    // Adapter positions are one ahead of feed indexes because of the header row, hence the + 1.
    assertEquals(host.page.getFeedItems().indexOfFirst { it.id == "s2" } + 1, first)
  }

  @Test
  fun aRecreatedSectionScreenLoadsItsItemsAgainAndGoesBackToTheSavedOne() {
    // setup creates, starts and resumes the screen with an intent built for the science section.
    val screen = Robolectric.buildActivity(SectionActivity::class.java, SectionActivity.createIntent(host.activity, science, "layout")).setup()
    var list = screen.get().window.decorView.findViewOf<RecyclerView>()
    host.waitFor { list.childCount > 1 }
    list.scrollBy(0, 2000)
    list.smoothScrollBy(0, 1)
    list.stopScroll()
    // Recreating rebuilds the activity, so its list is looked up again below.
    screen.recreate()
    list = screen.get().window.decorView.findViewOf<RecyclerView>()
    // the header, A comet returns, then Deep sea lights first in view
    host.waitFor { (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() == 2 }
    // Takes the recreated screen down so it does not outlive the test.
    screen.pause().stop().destroy()
  }

  @Test
  fun backFinishesTheScreen() {
    bar(openLoaded()).backButton.performClick()
    // Back finishes the host activity without starting another screen.
    assertTrue(host.activity.isFinishing)
  }

  @Test
  fun backFromAPushNotificationGoesHome() {
    // Opened with the push_notification model, back first starts the home screen, then finishes.
    bar(host.open(science, SectionModel("push_notification")).also { host.waitForText("A comet returns") }).backButton.performClick()
    assertEquals(HomeCarouselActivity::class.java.name, nextStarted().component?.className)
    assertTrue(host.activity.isFinishing)
  }

  @Test
  fun titleListsSubsectionsAndTitleFadesOnScroll() {
    val tech = ValidSectionLink(sectionId = "flipboard/topic%2Ftechnology", linkType = "topic", title = "Technology")
    val picked = mutableListOf<ValidSectionLink>()
    // The section is its own parent here, and its one subsection comes from the subsections
    // argument.
    val page = host.open(science, parent = science, subsections = listOf(tech)) { picked += it }
    host.waitForText("A comet returns")
    bar(page).sectionTitleView.performClick()
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    // The subsection is expected at list index 1 of the title dialog, after one entry before it.
    assertEquals("Technology", dialog.listView.adapter.getItem(1))
    // Clicks the row at position 1 with id 1; no view is needed.
    dialog.listView.performItemClick(null, 1, 1)
    assertEquals(listOf(tech), picked)
    host.recycler.scrollBy(0, 300)
    // After a 300-pixel scroll the title becomes INVISIBLE, so it still takes its place in the
    // bar.
    assertEquals(View.INVISIBLE, bar(page).sectionTitleView.visibility)
  }

  @Test
  fun shareFlipAndComposeOpenTheirScreens() {
    val page = openLoaded()
    bar(page).shareButton.performClick()
    assertEquals(Intent.ACTION_CHOOSER, nextStarted().action)
    bar(page).flipButton.performClick()
    assertEquals(ComposeBridgeActivity::class.java.name, nextStarted().component?.className)
    // Clears earlier events, so the check below sees only what the compose tap submitted.
    UsageEvent.submitted.clear()
    bar(page).flipComposeButton.performClick()
    assertEquals(ComposeBridgeActivity::class.java.name, nextStarted().component?.className)
    assertTrue(UsageEvent.submitted.any { it.toString().contains("flip_compose") })
  }

  @Test
  fun personalizeOffersTheSectionForHomeAndPutsItThere() {
    // Takes the section out of user 1001's favorites first, so the final wait can pass only once
    // the page adds it again.
    stand.data.favorites["1001"]!!.remove("flipboard/topic%2Fscience")
    bar(openLoaded()).personalizeButton.performClick()
    // The offer dialog appears after an asynchronous step, so the test waits for it.
    host.waitFor { ShadowDialog.getLatestDialog() != null }
    assertNotNull(ShadowDialog.getLatestDialog().window!!.decorView.findText("Make Science yours"))
    ShadowDialog.getLatestDialog().window!!.decorView.findText("Add to home")!!.performClick()
    host.waitFor { "flipboard/topic%2Fscience" in stand.data.favorites["1001"]!! }
  }

  @Test
  fun overflowMenuOffersBackToTopFlipAndShare() {
    bar(openLoaded()).overflowButton.performClick()
    val sheet = ShadowDialog.getLatestDialog().window!!.decorView
    // Passes the row text as the assertion message, so a failure names the missing row.
    for (row in listOf("Back to top", "Flip into a magazine", "Share")) assertNotNull(row, sheet.findText(row))
    // The tappable row is the text's parent view, so the click goes to the parent; tapInMenu below
    // does the same.
    sheet.findText("Back to top")!!.let { (it.parent as View).performClick() }
  }

  private fun tapInMenu(title: String, row: String) {
    host.holderOf(title).itemView.findViewById<View>(R.id.package_item_action_bar_overflow).performClick()
    ShadowDialog.getLatestDialog().window!!.decorView.findText(row)!!.let { (it.parent as View).performClick() }
  }

  @Test
  fun overflowOfABlockedProfileUnblocksIt() {
    // Marks user 2001 as blocked by user 1001 on the server before the profile is fetched.
    stand.data.blockedUsers["1001"] = mutableListOf("2001")
    // the fediverse account the user follows, as the server sends it
    val ada = FlipboardApp.getInstance().getApiClient().api().fetchUserState(null).blockingFirst().sections.single()
    bar(host.open(ada)).overflowButton.performClick()
    (ShadowDialog.getLatestDialog().window!!.decorView.findText("Unblock Ada Byron")!!.parent as View).performClick()
    // Waits until the server's list is empty and the local section also shows the profile as
    // unblocked.
    host.waitFor { stand.data.blockedUsers["1001"]!!.isEmpty() && !ada.isBlocked }
  }

  @Test
  fun aProfileOpenedFromALinkOffersMuteBlockAndReport() {
    // Opening from a link records an intent for SectionActivity, and the next line builds a real
    // screen from that intent.
    SectionOpener.openSection(host.activity, ValidSectionLink("flipboard/user%2F1003", "profile", "profile", "Robert Roe"), false, "layout", null, null, null, null, "layout")
    val screen = Robolectric.buildActivity(SectionActivity::class.java, nextStarted()).setup()
    val refresh = screen.get().window.decorView.findViewOf<SwipeRefreshLayout>()
    host.waitFor { !refresh.isRefreshing }
    screen.get().window.decorView.findViewOf<CustomFeedAction>().overflowButton.performClick()
    val sheet = ShadowDialog.getLatestDialog().window!!.decorView
    for (row in listOf("Mute this person", "Block Robert Roe", "Report")) assertNotNull(row, sheet.findText(row))
    (sheet.findText("Block Robert Roe")!!.parent as View).performClick()
    // The blocked list must hold just 1003, the profile's user id.
    host.waitFor { stand.data.blockedUsers["1001"] == listOf("1003") }
    screen.pause().stop().destroy()
  }

  @Test
  fun anAuthorMutedFromACardIsGoneFromTheRefreshedPage() {
    // Adds one item that names its author by user id.
    stand.data.sections.first { it.remoteid == "flipboard/topic%2Fscience" }.items.add(0, JsonParser.parseString(
      """{"id": "s0", "type": "post", "title": "Notes from the lab", "userid": "1003", "authorDisplayName": "Robert Roe", "service": "flipboard"}""").asJsonObject)
    // an item that names its author only by the author's link
    stand.data.sections.first { it.remoteid == "flipboard/topic%2Fscience" }.items.add(0, JsonParser.parseString("""{"id": "b0", "type": "post",
      "title": "Sky notes", "authorSectionLink": {"userID": "3001", "authorDisplayName": "Sky Writer", "service": "bluesky"}}""").asJsonObject)
    val page = host.open(science).also { host.waitForText("Notes from the lab") }
    tapInMenu("Notes from the lab", "Mute Robert Roe")
    tapInMenu("Sky notes", "Mute Sky Writer")
    // Mutes are stored as "user:" plus the user id, in the order they were made.
    host.waitFor { stand.data.mutes["1001"] == listOf("user:1003", "user:3001") }
    pull()
    // After the refresh only the two original stories remain.
    host.waitFor { page.getFeedItems().map { it.id } == listOf("s1", "s2") }
  }

  @Test
  fun aSourceMutedFromACardLeavesTheListUntilUndone() {
    val page = openLoaded()
    // Starts observing feed events for this page before the mute is tapped.
    ItemActionMenu.observeFeedEvents(host.activity, page.getRootViewOverride())
    tapInMenu("A comet returns", "Mute news.example.org")
    // Muting the source removes its stories from the list.
    host.waitFor { page.getFeedItems().isEmpty() }
    host.activity.window.decorView.findText("Undo")!!.performClick()
    // Undo brings both stories back in their original order.
    host.waitFor { page.getFeedItems().map { it.id } == listOf("s1", "s2") }
  }

  @Test
  fun itemsRemovedFromTheMagazineOrReportedLeaveTheList() {
    // the magazine holds just these two, the first pinned before
    val magazine = stand.data.magazines.first { it.magazineTarget == "magazine/501" }.apply { pinnedItem = "m1" }
    val items = magazine.items.apply { clear() }
    items += listOf("m1" to "A long read", "m2" to "A bad read")
      .map { (id, title) -> JsonParser.parseString("""{"id": "$id", "type": "post", "title": "$title"}""").asJsonObject }
    // authorUserId 1001 is the user the other tests treat as signed in, so this is the user's own
    // magazine.
    val page = host.open(section("""{"remoteid": "flipboard/magazine%2F501", "feedType": "magazine", "title": "Weekend Reads",
      "authorUserId": "1001", "meta": {"magazineTarget": "magazine/501"}}"""))
    host.waitForText("A bad read")
    tapInMenu("A long read", "Unpin")
    host.waitFor { magazine.pinnedItem == null }
    tapInMenu("A long read", "Remove")
    // Removing the pinned item leaves only m2.
    host.waitFor { page.getFeedItems().map { it.id } == listOf("m2") }
    tapInMenu("A bad read", "Report")
    // Picks a reason in the report sheet, then confirms in the alert dialog that follows.
    ShadowDialog.getLatestDialog().window!!.decorView.findText("It is offensive")!!.let { (it.parent as View).performClick() }
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // The reported item leaves the list, which is then empty.
    host.waitFor { page.getFeedItems().isEmpty() }
  }
}

/**
 * Throws IllegalStateException naming the class when no view of that type is found.
 */
inline fun <reified T : View> View.findViewOf(): T = findViewOf(T::class.java) ?: error("no ${T::class.java.simpleName}")

/**
 * Searches depth first and checks the view itself before its children, so the root or the first
 * match in layout order wins; returns null when nothing matches.
 */
fun <T : View> View.findViewOf(type: Class<T>): T? = when {
  type.isInstance(this) -> type.cast(this)
  this is android.view.ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findViewOf(type) }
  else -> null
}
