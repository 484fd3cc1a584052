/*
 * Drives the custom feed editor end to end under Robolectric. Each test launches the editor
 * through the intent CustomFeedPresenter starts, steps through its Compose screens by their
 * visible text, then reads back what a local ApiServer stored. Setup runs in a fixed order: it
 * starts the server from a sample data file, points the app's server URL preference at it, and
 * signs in before any screen opens. Teardown disposes the snapshot write observer and stops the
 * server. The helpers wait at most 5000 ms; where a condition reads activity state instead of
 * Compose semantics, they also idle the main looper.
 */
package customfeed

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import apiserver.ApiServer
import apiserver.SectionRecord
import com.flipboard.composeBridge.ComposeBridgeActivity
import flipboard.service.FlipboardApp
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Fixes the screen at 360 by 1000 dp, so layouts and the set of composed nodes are the same on
 * every run; the opt-in covers waitUntilAtLeastOneExists.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class CustomFeedEditorTest {
  /**
   * An empty rule launches no activity of its own; it finds the compositions of whatever
   * ActivityScenario.launch starts, here ComposeBridgeActivity.
   */
  @get:Rule
  val rule = createEmptyComposeRule()
  private lateinit var server: ApiServer
  private val app get() = FlipboardApp.getInstance()

  /** Icon buttons: clickable, with no text of their own. */
  private val iconButton = hasClickAction() and SemanticsMatcher("has no text") { it.config.getOrNull(SemanticsProperties.Text) == null }

  /**
   * Handle to the global write observer registered in setup; it is disposed in teardown, so
   * observers don't pile up over the tests of a run.
   */
  private var applier: ObserverHandle? = null

  @Before
  fun startServer() {
    // A test that ends while Compose's main-thread dispatch is pending leaves its global snapshot
    // applier stuck for the tests after it (Robolectric drops the dispatch): apply writes here.
    val main = Handler(Looper.getMainLooper())
    // Posting keeps each apply on the main thread, queued behind other work, so it runs whenever a
    // wait idles the looper.
    applier = Snapshot.registerGlobalWriteObserver { main.post { Snapshot.sendApplyNotifications() } }
    // server.data holds the server's records; the tests read saved boards back from it.
    server = ApiServer(File("stubs/apiserver/sample-data.json")).start()
    // commit writes synchronously, so the preference already holds the local URL when the login
    // call on the next line runs.
    app.getPreferences().edit().putString(FlipboardApp.SERVER_URL, server.url).commit()
    // blockingFirst waits for the login answer, so every test starts signed in.
    app.setSignedIn(app.getApiClient().api().login("reader", "", null).blockingFirst())
  }

  @After
  fun stopServer() {
    // Disposed before the server stops, so a later test sees only its own observer.
    applier?.dispose()
    server.stop()
  }

  /** Opens the editor as a screen of the app does: the intent CustomFeedPresenter starts, in the bridge activity. */
  private fun open(section: Section? = null): ActivityScenario<ComposeBridgeActivity> {
    // A plain activity, built and set up, acts as the caller; Robolectric records the intent it
    // starts instead of opening a screen.
    val from = Robolectric.buildActivity(Activity::class.java).setup().get()
    // The last argument is the nav_from value; the first test reads "home_carousel" back from the
    // submitted usage event.
    if (section == null) CustomFeedPresenter.startNew(from, "home_carousel") else CustomFeedPresenter.startEditing(from, section, "section")
    // nextStartedActivity takes the recorded intent off the shadow's queue.
    val intent: Intent = shadowOf(from).nextStartedActivity
    return ActivityScenario.launch(intent)
  }

  /**
   * Waits for a node whose text equals text, or contains it when substring is true; it fails the
   * test if none appears in 5000 ms.
   */
  private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntilAtLeastOneExists(hasText(text, substring), 5_000)

  /**
   * Idles the main looper on every poll, so posted work such as a finish runs before the condition
   * is checked again.
   */
  private fun waitUntil(condition: () -> Boolean) = rule.waitUntil(5_000) {
    shadowOf(Looper.getMainLooper()).idle()
    condition()
  }

  /**
   * onNodeWithText fails when zero or several nodes match, so callers pass only text that is
   * unique on screen.
   */
  private fun click(text: String) = rule.onNodeWithText(text).performClick()

  /**
   * onActivity runs the block on the activity's thread and returns after it, so finishing is set
   * by the time it is read.
   */
  private fun finished(scenario: ActivityScenario<*>): Boolean {
    var finishing = false
    scenario.onActivity { finishing = it.isFinishing }
    return finishing
  }

  /**
   * Back goes through the dispatcher, so callbacks the editor registered, such as the discard
   * prompt, see it before the activity does.
   */
  private fun back(scenario: ActivityScenario<ComposeBridgeActivity>) = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

  /** The keyboard's Done key, as the keyboard sends it to the focused field. */
  private fun keyboardDone(view: View): Unit = when (view) {
    is ViewRootForTest -> view.view.onCreateInputConnection(EditorInfo())!!.performEditorAction(EditorInfo.IME_ACTION_DONE).let {}
    is ViewGroup -> (0 until view.childCount).forEach { keyboardDone(view.getChildAt(it)) }
    else -> Unit
  }

  /**
   * Every test that starts a new feed passes this first dialog: type the title, press SET, then
   * wait until the title shows on the next screen.
   */
  private fun nameFeed(title: String) {
    waitFor("Name your custom feed")
    rule.onNodeWithText("Title").performTextInput(title)
    click("SET")
    waitFor(title)
  }

  /**
   * first throws NoSuchElementException when no board with that title was saved.
   */
  private fun board(title: String) = server.data.sections.first { it.board != null && it.title == title }

  /**
   * Copies subsections, inclusions and exclusions in that order, so a single Triple comparison
   * checks all three lists and the order inside each.
   */
  private fun ids(section: SectionRecord) = section.board!!.run { Triple(subsections.toList(), inclusions.toList(), exclusions.toList()) }

  /**
   * New feed: a topic and a magazine as sources, one domain the feed must show and one topic it
   * must not, then checks the stored board.
   */
  @Test
  fun aNewFeedWithTwoSourcesAndFiltersIsSavedOnTheServer() {
    val scenario = open()
    nameFeed("Night Sky")
    click("SELECT")
    // The suggestions, then a search
    waitFor("Weekend Reads")
    rule.onNodeWithText("Search").performTextInput("space")
    waitFor("Space Notes")
    click("Space")
    click("Space Notes")
    click("Done")
    // The summary counts magazines apart from topics: Space shows as #Space and Space Notes as "1
    // magazine".
    waitFor("1 magazine", substring = true)
    // Compares the node's whole Text, including the " . " between the parts.
    assertEquals("#Space, 1 magazine . Click here for more details.", rule.onNodeWithText("1 magazine", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].single().text)

    click("ADD")
    waitFor("Edit Filters and Sorting")
    // Of the icon buttons (back, then a chevron and a "+" per filter list), the last "+" adds
    // what the feed must not show, the first one what it must show
    rule.onAllNodes(iconButton).onLast().performClick()
    waitFor("Technology")
    click("Technology")
    click("Done")
    waitFor("Edit Filters and Sorting")
    // Index 0 is back and index 1 the first list's chevron, so index 2 is the first list's "+",
    // the one for what the feed must show.
    rule.onAllNodes(iconButton)[2].performClick()
    // The picker shows domain names in upper case.
    waitFor("news.example.org".uppercase())
    click("news.example.org".uppercase())
    click("Done")
    click("Save")
    // Two filters: one inclusion (the domain) and one exclusion (the topic).
    waitFor("2 filters set on your custom feed. Click here for more details.")

    click("Finish")
    // A failed save keeps the editor open, so waiting for it to finish also waits for the save
    // before server data is read.
    waitUntil { finished(scenario) }
    val saved = board("Night Sky")
    // The owner id is the signed-in user's.
    assertEquals("1001", saved.board!!.ownerid)
    // Sources keep the order they were picked: topic, then magazine; every id has its "/"
    // percent-encoded as %2F.
    assertEquals(
      Triple(listOf("flipboard/topic%2Fspace", "flipboard/magazine%2F502"), listOf("flipboard/domain%2Fnews.example.org"), listOf("flipboard/topic%2Ftechnology")),
      ids(saved),
    )
    // This test never touches sorting, so the stored ranking is the editor's default.
    assertEquals("personalized", saved.board!!.ranking)
    // The last submitted event is the save's; it carries the nav_from given to startNew and the
    // saved board's id.
    val event = UsageEvent.submitted.last()
    assertEquals("home_carousel", event.data[UsageEvent.CommonEventData.nav_from])
    assertEquals(saved.remoteid, event.data[UsageEvent.CommonEventData.section_id])
  }

  /**
   * Existing board: one source swapped for another, the exclusion dropped and the ranking changed,
   * then the stored record is checked.
   */
  @Test
  fun anOpenedFeedIsEdited() {
    // The Section's id and title must match a board in the sample data; the summary the test waits
    // for comes from that board.
    val scenario = open(Section("flipboard/board%2F800", "board", "Morning Mix", null))
    waitFor("#Science, 1 magazine . Click here for more details.")
    // The title field shows the stored title in upper case.
    assertEquals("MORNING MIX", rule.onNode(hasSetTextAction()).fetchSemanticsNode().config[SemanticsProperties.EditableText].text)

    // Sources: one taken out, one added
    rule.onAllNodesWithText("EDIT")[1].performClick()
    waitFor("Review Sources")
    // In the review list a tap on a source takes it out.
    click("Science")
    click("Add")
    waitFor("Weekend Reads")
    click("Space")
    click("Done")
    waitFor("Review Sources")
    // Back returns to the landing screen, whose summary now shows Space in place of Science.
    back(scenario)
    waitFor("#Space, 1 magazine . Click here for more details.")

    // Filters: the exclusion taken out, the newest first
    rule.onAllNodesWithText("EDIT")[2].performClick()
    waitFor("Technology")
    click("Technology")
    // Tapping the current sort opens the choice of orders.
    click("Personalized")
    waitFor("Most recent")
    click("Most recent")
    click("Save")
    // Expands the filters section, which describes the chosen sort.
    click("Filters (optional)")
    waitFor("The newest stories from your sources first.")

    click("Finish")
    waitUntil { finished(scenario) }
    val saved = board("Morning Mix")
    // The kept magazine stays first and the added topic follows; inclusions and exclusions are
    // empty now.
    assertEquals(Triple(listOf("flipboard/magazine%2F502", "flipboard/topic%2Fspace"), emptyList<String>(), emptyList<String>()), ids(saved))
    // "Most recent" is stored as the ranking "age".
    assertEquals("age", saved.board!!.ranking)
    assertEquals(7, saved.board!!.version)
  }

  /**
   * RSS: an address in the search finds no topics, which offers the RSS form; the form checks the
   * address and adds the feed.
   */
  @Test
  fun anRssFeedIsAddedByItsAddress() {
    val scenario = open()
    nameFeed("Feeds")
    click("SELECT")
    waitFor("Weekend Reads")
    rule.onNodeWithText("Search").performTextInput("https://feeds.example.org/none.xml")
    waitFor("No topics in search results")
    click("Not seeing the RSS feed you want? Tap here to add one.")
    // The form starts with the search's text
    click("ADD FEED")
    waitFor("No RSS feed found at https://feeds.example.org/none.xml")
    // The address field is the last text field on screen, after Search.
    val address = rule.onAllNodes(hasSetTextAction()).onLast()
    address.performTextReplacement("feeds.example.org/stargazing.xml")
    click("ADD FEED")
    waitFor("Enter the full address of the feed, starting with https://")
    address.performTextReplacement("https://feeds.example.org/stargazing.xml")
    // While the feed is looked up (the server held), the keyboard's Done submits nothing
    synchronized(server) {
      // With a valid address, this ADD FEED starts a lookup that stays pending until the block
      // ends.
      click("ADD FEED")
      address.performTextReplacement("feeds.example.org/stargazing.xml")
      scenario.onActivity { keyboardDone(it.window.decorView) }
      rule.onNodeWithText("Enter the full address of the feed, starting with https://").assertDoesNotExist()
    }
    // Once the block releases the server, the lookup ends and the feed is listed.
    waitFor("Stargazing Digest")
    click("Done")

    // The landing screen lists the sources; a tap takes one out
    click("Sources")
    waitFor("Rss Feeds (1)")
    click("Stargazing Digest")
    // Tapping the only RSS feed takes it out, so the header with the count (1) goes away.
    waitUntil { rule.onAllNodesWithText("Rss Feeds (1)").fetchSemanticsNodes().isEmpty() }
  }

  /**
   * An untouched editor closes on back without asking; one holding a title asks, STAY keeps it
   * open, and EXIT closes it without saving.
   */
  @Test
  fun leavingWithChangesAsksFirst() {
    val untouched = open()
    waitFor("Name your custom feed")
    back(untouched)
    waitUntil { finished(untouched) }
    // Closed so that the next launch is the only editor on screen.
    untouched.close()

    val scenario = open()
    nameFeed("Later")
    back(scenario)
    waitFor("Discard changes?")
    waitFor("Your new feed will be lost.")
    click("STAY")
    waitUntil { rule.onAllNodesWithText("Discard changes?").fetchSemanticsNodes().isEmpty() }
    assertFalse(finished(scenario))
    back(scenario)
    click("EXIT")
    waitUntil { finished(scenario) }
    // After EXIT, no section titled Later reached the server.
    assertNull(server.data.sections.find { it.title == "Later" })
  }

  /**
   * With the server stopped, the search shows an error, and the save shows a toast and leaves the
   * editor open.
   */
  @Test
  fun aFailedSearchShowsItsErrorAndAFailedSaveKeepsTheEditorOpen() {
    val scenario = open()
    nameFeed("Offline")
    click("SELECT")
    waitFor("Weekend Reads")
    click("Space")
    // Stopped after Space is picked, so the source list is not empty and both the search and the
    // save fail.
    server.stop()
    rule.onNodeWithText("Search").performTextInput("mars")
    waitFor("ERROR: ", substring = true)
    click("Done")
    click("Finish")
    waitUntil { ShadowToast.getTextOfLatestToast() != null }
    assertEquals("Could not save your custom feed. Please try again.", ShadowToast.getTextOfLatestToast())
    assertFalse(finished(scenario))
  }
}
