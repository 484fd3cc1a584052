/*
 * Tests HomeCarouselActivity end to end under Robolectric on a 360x640dp screen, against
 * StandInServer's sample data. launch builds the screen from the app's launcher intent, creates
 * the server only on its first call in a test, and waits until the pager has one page per favorite
 * plus the create-board page. idle advances the main looper's clock in steps until a condition
 * holds. Tests act on views found by their text, move the pager, or change the server's data and
 * post SectionIo events. They then check page titles, section ids, usage events and what the
 * server recorded. stop tears down every live screen, stops the server and drains the looper.
 */
package flipboard.gui.board

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.graphics.ColorUtils
import app.ads.ExploreNavigator
import app.ads.TooltipPreferences
import app.cards.CustomFeedAction
import app.cards.SectionPageView
import app.cards.findViewOf
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.google.gson.JsonParser
import common.AccountEvents
import extras.FlipIntentExtras
import flipboard.activities.AccountLoginActivity
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.gui.HomeCarouselViewPager
import flipboard.gui.StandInServer
import flipboard.gui.SwipeDismissDialog
import flipboard.gui.findText
import flipboard.home.TabletTocActivity
import flipboard.io.SectionIo
import flipboard.service.FlipboardApp
import flipboard.toolbox.usage.UsageEvent
import java.time.Duration
import magazine.CreateMagazineActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The home carousel as the app starts it: the launcher, its pages and what the user does there. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HomeCarouselTest {
  /**
   * An empty compose rule hosts nothing itself; it finds the compose nodes of the sign-in and
   * magazine screens that tests build.
   */
  @get:Rule
  val rule = createEmptyComposeRule()
  private lateinit var server: StandInServer
  /**
   * The activity, pager and adapter getters read the last screen here, so they follow a screen
   * launched later in the test.
   */
  private val screens = mutableListOf<ActivityController<HomeCarouselActivity>>()
  private val sectionScreens = mutableListOf<ActivityController<SectionActivity>>()
  private val activity get() = screens.last().get()
  private val pager get() = activity.findViewById<HomeCarouselViewPager>(R.id.home_carousel_viewpager)
  private val adapter get() = pager.adapter as HomeCarouselAdapter
  private val science = "flipboard/topic%2Fscience"
  private val technology = "flipboard/topic%2Ftechnology"
  private val morningMix = "flipboard/board%2F800"

  @After
  fun stop() {
    (screens + sectionScreens).forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
    // The server stops only after the screens are torn down.
    server.server.stop()
    // what the closed screens left to run runs here, not in a later test
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** Opens the app as its launcher icon does, as [uid], once that user's home is loaded. */
  private fun launch(uid: String? = "1001", saved: Bundle? = null, extras: Intent.() -> Unit = {}): HomeCarouselActivity {
    // The server is made only on the first launch of a test, so a later launch, or one after
    // launchWithLinkTo, reuses the same server and ignores uid.
    if (!::server.isInitialized) server = StandInServer(uid)
    // Events are cleared at each launch, so event counts refer only to the newest screen.
    UsageEvent.submitted.clear()
    val app = FlipboardApp.getInstance()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.apply(extras)
    // With a saved bundle the screen is restored from it, as after the process comes back.
    screens += Robolectric.buildActivity(HomeCarouselActivity::class.java, intent).let { if (saved != null) it.setup(saved) else it.setup() }
    // For user 1001 with four favorites this waits for 5 pages and a presenter on the current
    // page. A null uid has no favorites, so the count is 1 and there is no presenter to wait for.
    idle { adapter.count == server.data.favorites[uid].orEmpty().size + 1 && (adapter.count == 1 || adapter.getPresenter(pager.currentItem) != null) }
    return activity
  }

  /** Lets the main thread run (its clock too) until [condition] holds. */
  private fun idle(ms: Long = 50, condition: () -> Boolean = { true }) {
    // The 10-second limit is wall-clock time. Each round moves the looper's clock by ms, so
    // delayed posts and timers fire, and the looper runs at least once even when the condition is
    // already true.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
      if (condition()) return
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(10)
    }
  }

  private fun titles() = (0 until adapter.count).map { adapter.getPageTitle(it).toString() }

  /**
   * These are always user 1001's favorites as the server holds them.
   */
  private fun favorites() = server.data.favorites["1001"].orEmpty().toList()

  /**
   * The text is searched for across the whole window; if no view shows it, the call throws.
   */
  private fun tap(text: String) = activity.window.decorView.findText(text)!!.performClick().also { idle() }

  private fun events(type: String) = UsageEvent.submitted.filter { it.data[UsageEvent.CommonEventData.type] == type }

  /** The app has finished making a board: its progress dialog is gone. */
  private fun boardMade() = activity.supportFragmentManager.findFragmentByTag("creating_board") == null

  private fun openCreateBoardPage(topic: String) {
    // The create-board page loads its topics after the pager moves there, so the wait is for the
    // given topic to appear.
    pager.currentItem = adapter.getCreateBoardPosition()
    idle { activity.window.decorView.findText(topic) != null }
  }

  @Test
  fun theLauncherOpensTheHomeSectionsAsPages() {
    launch()
    // The four favorites come first, then the create-board page.
    assertEquals(listOf("Science", "Technology", "Morning Mix", "Weekend Reads", "Create a board"), titles())
    assertTrue(adapter.getPresenter(0) is SectionPageView)
    assertEquals(science, adapter.getSectionId(pager.currentItem))
    assertEquals(1, events("home_carousel_enter").size)
    idle { adapter.getPresenter(0)!!.isActive }

    // Moving the pager activates the new page and deactivates the old one.
    pager.currentItem = 1
    idle { adapter.getPresenter(1)?.isActive == true }
    assertFalse(adapter.getPresenter(0)!!.isActive)
    assertEquals(technology, adapter.getSectionId(pager.currentItem))
  }

  @Test
  @Config(qualifiers = "+night")
  fun atNightThePageIsDarkAndItsTitlesTabsAndButtonsLight() {
    launch()
    idle { activity.window.decorView.findText("A comet returns") != null }
    val title = activity.window.decorView.findText("A comet returns") as TextView
    val share = (title.parent as View).findViewById<ImageView>(R.id.package_item_action_bar_share)
    // The page colour is the background of the nearest ancestor of the title that has a
    // ColorDrawable background.
    val page = generateSequence<View>(title) { it.parent as? View }.firstNotNullOf { (it.background as? ColorDrawable)?.color }
    val header = (activity.findViewById<View>(R.id.home_carousel_header_wrapper).background as ColorDrawable).color
    val tab = activity.window.decorView.findText("Technology") as TextView
    // Each pair of foreground and background colours needs a contrast ratio above 4.5.
    for ((fore, back) in listOf(title.currentTextColor to page, share.imageTintList!!.defaultColor to page, tab.currentTextColor to header)) {
      assertTrue(ColorUtils.calculateContrast(fore, back) > 4.5)
    }
  }

  @Test
  fun theUsersMagazinePageShowsItsAuthorAndTheOwnersItemMenu() {
    launch()
    // Page 3 is the user's own magazine, which shows its author's name and its description above
    // its items.
    pager.currentItem = 3
    idle { activity.window.decorView.findText("The slow art of bread") != null }
    assertNotNull(activity.window.decorView.findText("Robin Reader"))
    assertNotNull(activity.window.decorView.findText("Long stories for slow mornings"))
    (activity.window.decorView.findText("The slow art of bread")!!.parent as View).findViewById<View>(R.id.package_item_action_bar_overflow).performClick()
    idle()
    val sheet = ShadowDialog.getLatestDialog().window!!.decorView
    // Each owner row is checked by name; the row name doubles as the assertion message.
    for (row in listOf("Pin to top", "Promote to cover", "Remove")) assertNotNull(row, sheet.findText(row))
    (sheet.findText("Remove")!!.parent as View).performClick()
    // Removing the item is done on the server, so the wait is for item w1 to leave the magazine's
    // items.
    idle { server.data.magazines[0].items.none { it["id"].asString == "w1" } }
  }

  @Test
  fun theCarouselOpensAtTheAskedSectionAndKeepsInStepWithTheServer() {
    // The destination extra opens the carousel at Morning Mix, page 2, rather than at the first
    // page.
    launch { putExtra(HomeCarouselActivity.EXTRA_DESTINATION, HomeCarouselActivity.Destination.SectionPage(morningMix)) }
    idle { pager.currentItem == 2 }

    // another screen puts a section on home: the carousel shows it and stays on its page
    server.data.favorites["1001"]!!.add(0, "flipboard/topic%2Fspace")
    // Posting SectionsChanged makes the carousel reload its pages. With Space now first, Morning
    // Mix moves to page 3, yet the current page still shows it: the carousel keeps the section,
    // not the index.
    SectionIo.eventBus.post(SectionIo.Event.SectionsChanged)
    idle { titles().first() == "Space" }
    assertEquals(morningMix, adapter.getSectionId(pager.currentItem))

    // another account signs in: every page is made anew
    val page = adapter.getPresenter(pager.currentItem)
    // The wait is for a new presenter object on the current page, showing that the page was built
    // again.
    AccountEvents.onUserChanged(false)
    idle { adapter.getPresenter(pager.currentItem).let { it != null && it !== page } }
  }

  @Test
  fun editHomeTakesTheUncheckedSectionsOff() {
    launch()
    tap(activity.getString(R.string.edit_home))
    assertEquals(1, events("edit_home").size)
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    // The click on row 1 unchecks Technology; the positive button saves the change to the server.
    dialog.listView.performItemClick(dialog.listView.getChildAt(1), 1, 1)
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    idle { titles() == listOf("Science", "Morning Mix", "Weekend Reads", "Create a board") }
    assertEquals(listOf(science, morningMix, "flipboard/magazine%2F501"), favorites())
  }

  @Test
  fun aTopicBecomesABoardOnHomeAndIsOfferedForPersonalizing() {
    launch()
    openCreateBoardPage("Space")
    tap("Space")
    // A sixth page appears once the board is made and added to home.
    idle { titles().size == 6 }
    val board = server.data.sections.last()
    assertEquals("flipboard/topic%2Fspace", board.board!!.rootTopic)
    assertEquals(board.remoteid, favorites().last())
    idle { "flipboard/topic%2Fspace" in server.data.follows["1001"].orEmpty() }
    // 500 ms steps move the clock fast enough for the delayed personalize offer. The wait needs
    // the carousel on the new board, a SwipeDismissDialog shown, and the creating-board progress
    // gone.
    idle(500) { adapter.getSectionId(pager.currentItem) == board.remoteid && ShadowDialog.getLatestDialog() is SwipeDismissDialog && boardMade() }
    assertNotNull(ShadowDialog.getLatestDialog().window!!.decorView.findText("Make Space yours"))
  }

  @Test
  fun anonymousUsersSignInFirstThenTheBoardIsMade() {
    // A null uid launches with nobody signed in, so tapping a topic first asks the user to sign
    // in.
    launch(uid = null)
    openCreateBoardPage("Space")
    tap("Space")
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    idle()
    val login = shadowOf(activity).nextStartedActivityForResult
    assertEquals(AccountLoginActivity::class.java.name, login.intent.component!!.className)
    // No board with a root topic exists yet, since nothing is made before sign-in.
    assertTrue(server.data.sections.none { it.board?.rootTopic != null })

    // signed in there, the carousel shows the user's home
    val signIn = Robolectric.buildActivity(AccountLoginActivity::class.java, login.intent).setup()
    // The login screen is compose: the first text field gets the username, then its Sign in button
    // is pressed.
    rule.onAllNodes(hasSetTextAction())[0].performTextInput("reader")
    rule.onNode(hasText("Sign in") and hasClickAction()).performClick()
    idle { titles().take(3) == listOf("Science", "Technology", "Morning Mix") }
    signIn.pause().stop().destroy()
    shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, null)
    // After the result is delivered, the screen is paused and resumed, as it would be when coming
    // back from the login screen. The board is then made for the signed-in user.
    screens.last().pause().resume()
    idle { server.data.sections.any { it.board?.rootTopic == "flipboard/topic%2Fspace" } }
    val board = server.data.sections.last { it.board?.rootTopic == "flipboard/topic%2Fspace" }.remoteid
    idle { board in (0 until adapter.count).map { adapter.getSectionId(it) } && boardMade() }
  }

  @Test
  fun customBoardsOpenTheFeedEditorOrTheMagazineScreenWhoseMagazineTheCarouselShows() {
    launch()
    openCreateBoardPage("Custom board")
    tap("Custom board")
    // With the custom feed experiment on, the feed editor starts from the app context, so it is
    // read from the app's shadow, not the activity's.
    assertEquals(ComposeBridgeActivity::class.java.name, shadowOf(FlipboardApp.getInstance()).nextStartedActivity.component!!.className)

    FlipboardApp.getInstance().getPreferences().edit().putBoolean("custom_feed_experiment", false).commit()
    tap("Custom board")
    val create = shadowOf(activity).nextStartedActivityForResult
    assertEquals(CreateMagazineActivity::class.java.name, create.intent.component!!.className)
    // The magazine screen is started for a result with request code 1338.
    assertEquals(1338, create.requestCode)

    // the magazine made there goes on home, and the carousel goes to it
    val creating = Robolectric.buildActivity(CreateMagazineActivity::class.java, create.intent).setup()
    rule.onAllNodes(hasSetTextAction())[0].performTextInput("Night Sky")
    rule.onNode(hasText("Create") and hasClickAction()).performClick()
    idle { creating.get().isFinishing }
    // The creating screen's result intent goes back to the carousel, which then moves to the new
    // magazine's page.
    shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, shadowOf(creating.get()).resultIntent)
    val magazine = server.data.magazines.last().remoteid
    idle(500) { adapter.getSectionId(pager.currentItem) == magazine }
    assertEquals("Night Sky", adapter.getPageTitle(pager.currentItem))
    assertEquals(magazine, events("create_magazine").single().data[UsageEvent.CommonEventData.section_id])
    creating.pause().stop().destroy()
  }

  @Test
  fun exploreOpensThePageWhereTopicsAreSearchedOnPhonesAndTablets() {
    launch()
    ExploreNavigator.openExplore(activity, null, "launch_group")
    // Explore opens another carousel, added to screens so the getters follow it. It opens at the
    // create-board page with its topics shown.
    screens += Robolectric.buildActivity(HomeCarouselActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
    idle { adapter.count > 1 && pager.currentItem == adapter.getCreateBoardPosition() && activity.window.decorView.findText("Space") != null }

    // a tablet goes there through its table of contents
    RuntimeEnvironment.setQualifiers("+sw600dp")
    // On a tablet, explore goes through TabletTocActivity, which forwards Destination.Explore with
    // the group id and finishes.
    ExploreNavigator.openExplore(activity, "g1", "launch_group")
    val toc = Robolectric.buildActivity(TabletTocActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
    assertEquals(HomeCarouselActivity.Destination.Explore("g1"), shadowOf(toc).nextStartedActivity.getSerializableExtra(HomeCarouselActivity.EXTRA_DESTINATION))
    assertTrue(toc.isFinishing)
  }

  /** Launches the app with a card first on Science that links to the section [id] ([type], [title]). */
  private fun launchWithLinkTo(id: String, type: String, title: String) {
    // The server is made here, before launch, so that launch reuses it with the card added at the
    // top of Science's items.
    server = StandInServer("1001")
    server.data.sections.first { it.remoteid == science }.items.add(0, JsonParser.parseString("""{"id": "s0", "type": "post", "title": "Seen in $title",
      "sourceURL": "https://news.example.org/s0", "image": {"largeURL": "http://localhost:9/s0.jpg"},
      "section": {"remoteid": "$id", "title": "$title", "feedType": "$type"}}""").asJsonObject)
    launch()
  }

  /** Taps the card's link to [title] on the first page: the screen it starts. */
  private fun tapLink(title: String): Intent {
    // Only page 0's root view is searched, so a link on another page is not found.
    val page = adapter.getPresenter(0)!!.getRootViewOverride()
    idle { page.findText(title) != null }
    page.findText(title)!!.performClick()
    return shadowOf(activity).nextStartedActivity
  }

  /**
   * Section screens are tracked so stop destroys them too.
   */
  private fun openScreen(intent: Intent): SectionActivity =
    Robolectric.buildActivity(SectionActivity::class.java, intent).setup().also { sectionScreens += it }.get()

  @Test
  fun aLinkOpensItsSectionAtItsPageOnHomeElseOnAScreenOfItsOwn() {
    launchWithLinkTo(technology, "topic", "Technology")
    // While Technology is on home, the link asks the carousel to go to that section's page.
    assertEquals(HomeCarouselActivity.Destination.SectionPage(technology), tapLink("Technology").getSerializableExtra(HomeCarouselActivity.EXTRA_DESTINATION))

    // Once Technology is off home, the same link starts a SectionActivity, and that screen is
    // built from the intent.
    server.data.favorites["1001"]!!.remove(technology)
    SectionIo.eventBus.post(SectionIo.Event.SectionsChanged)
    idle { !titles().contains("Technology") }
    val screen = openScreen(tapLink("Technology"))
    idle { screen.window.decorView.findText("Batteries that last") != null }
    val bar = screen.window.decorView.findViewOf<CustomFeedAction>()
    assertEquals("Technology", bar.sectionTitleView.text.toString())
    // the bar's buttons all fit on the screen, the title between them
    assertTrue(bar.sectionTitleView.width > 0 && (0 until bar.childCount).all { bar.getChildAt(it).right <= bar.width })
  }

  @Test
  fun theScreenOfTheUsersBoardOpensItInTheFeedEditor() {
    launchWithLinkTo("flipboard/board%2Fb1", "board", "My Science")
    val screen = openScreen(tapLink("My Science"))
    // The overflow menu is opened only after SectionIo.boards holds the board.
    idle { SectionIo.boards.contains("flipboard/board%2Fb1") }
    screen.window.decorView.findViewOf<CustomFeedAction>().overflowButton.performClick()
    (ShadowDialog.getLatestDialog().window!!.decorView.findText("Edit custom feed")!!.parent as View).performClick()
    val editor = shadowOf(screen).nextStartedActivity
    assertEquals(ComposeBridgeActivity::class.java.name, editor.component!!.className)
    // The feed editor gets the board's section through the intent extras.
    assertEquals("flipboard/board%2Fb1", FlipIntentExtras.getSection(editor)!!.remoteId)
  }

  @Test
  fun backGoesToTheFirstPageThenLeaves() {
    launch()
    pager.currentItem = 2
    idle()
    // The first back press returns to page 0 without finishing; only a back press on page 0
    // finishes the screen.
    activity.onBackPressed()
    idle()
    assertEquals(0, pager.currentItem)
    assertFalse(activity.isFinishing)
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun theCarouselComesBackAtItsPageUnlessTheStateIsOld() {
    launch()
    pager.currentItem = 2
    idle()
    // After recreation the carousel returns to the Morning Mix page.
    screens.last().recreate()
    idle { adapter.getSectionId(pager.currentItem) == morningMix }

    val state = Bundle().also { screens.last().saveInstanceState(it) }
    // Two hours pass on the looper's clock before the saved state is used; with that older state
    // the carousel opens at page 0 instead of page 2.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2))
    launch(saved = state)
    idle { adapter.getPresenter(0)?.isActive == true }
    assertEquals(0, pager.currentItem)
  }

  @Test
  fun usersWithoutBoardsAreShownWhereToFindTopics() {
    // User 1002 gets the search-more-topics tooltip, recorded as shown, and the title slider is
    // visible.
    launch(uid = "1002")
    idle { TooltipPreferences.wasShown("search_more_topics_tooltip") }
    assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.home_carousel_title_slider).visibility)
  }
}
