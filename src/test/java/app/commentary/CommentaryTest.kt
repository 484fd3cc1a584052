/*
 * Exercises the comment sheet end to end under Robolectric. Each test starts a stub ApiServer from
 * a sample-data file, points the app's server URL preference at it and signs a user in. It then
 * opens the sheet through CommentaryPresenter from a FlipboardActivity and drives it with the
 * Compose test rule. Assertions read both the rendered nodes and the server's in-memory data
 * (commentary, follows, flags, blocks) to confirm that each action reached the server. Every
 * launched scenario is kept so teardown can close it before the server stops, and results the
 * sheet returns are fed back to the opening screen by returnResult, which records each opened
 * section link in opened.
 */
package app.commentary

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onChild
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import apiserver.ApiServer
import apiserver.CommentaryRecord
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.data.models.ValidSectionLink
import com.google.gson.JsonObject
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.UserInfo
import flipboard.service.FlipboardApp
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * The opt-in covers the experimental wait helpers (waitUntilAtLeastOneExists,
 * waitUntilDoesNotExist), and every test runs on a 400 by 1600 dp screen.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class CommentaryTest {
  /**
   * An empty compose rule owns no activity; it finds the compositions of the activities these
   * tests launch themselves.
   */
  @get:Rule
  val rule = createEmptyComposeRule()
  private lateinit var server: ApiServer
  /**
   * A getter, so every use reads the application singleton as it is at that moment.
   */
  private val app get() = FlipboardApp.getInstance()
  /**
   * Filled by the callback handed to CommentaryPresenter.show, so it holds every section link the
   * sheet asked the opening screen to open, across all opens in one test.
   */
  private val opened = mutableListOf<ValidSectionLink>()
  /**
   * The default item: its section is a topic link, and that remoteid is what the section test
   * expects to come back.
   */
  private val comet = FeedItem("post").apply {
    id = "s1"
    title = "A comet returns"
    section = FeedSectionLink().apply { remoteid = "flipboard/topic%2Fscience"; title = "Science"; feedType = "topic" }
  }

  @Before
  fun startServer() {
    // Registered before anything launches, so every Espresso-based wait also flushes pending
    // snapshot writes.
    IdlingRegistry.getInstance().register(stateWrites)
    server = ApiServer(File("stubs/apiserver/sample-data.json")).start()
    // commit writes synchronously, so the app's client sees the stub URL before the sheet's first
    // request.
    app.getPreferences().edit().putString(FlipboardApp.SERVER_URL, server.url).commit()
    // Every test starts as uid 1001 without a fediverse service; a test that needs one calls
    // signIn again.
    signIn(fediverse = false)
  }

  @After
  fun stopServer() {
    IdlingRegistry.getInstance().unregister(stateWrites)
    // Closed sheets stop their compositions, which would otherwise keep the next test from idling
    scenarios.forEach { runCatching { it.close() } }
    // Stopped only after the scenarios that may still be calling it have been closed.
    server.stop()
  }

  /**
   * The "activity" entry in services marks the user as having a fediverse profile. With it,
   * following a fediverse account goes straight through; without it, the onboarding dialog
   * appears.
   */
  private fun signIn(fediverse: Boolean) = app.setSignedIn(UserInfo().apply { uid = "1001"; username = "reader"; name = "Robin Reader"; services = if (fediverse) listOf("activity") else null })

  /**
   * Applies the state the app writes outside compositions (network results) while the test waits:
   * the framework's own applier does it on a dispatcher that a previous test class's open screens
   * can leave stopped.
   */
  private val stateWrites = object : IdlingResource {
    // Only the name Espresso reports for this resource.
    override fun getName() = "state writes"
    // Always reports idle, so it never holds a wait up; each poll merely flushes pending snapshot
    // apply notifications.
    override fun isIdleNow(): Boolean = true.also { Snapshot.sendApplyNotifications() }
    // Nothing to register, since the resource is never busy.
    override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) = Unit
  }
  private val scenarios = mutableListOf<ActivityScenario<ComposeBridgeActivity>>()
  /**
   * The activity built by the most recent open(); returnResult delivers results to it.
   */
  private var host: FlipboardActivity? = null
  /**
   * The intent captured in open(); receiveResult needs this same intent to match the pending
   * request.
   */
  private lateinit var request: Intent

  /** Opens the sheet of [item] as the item cards do, from a screen of the app. */
  private fun open(item: FeedItem = comet): ActivityScenario<ComposeBridgeActivity> {
    // A fresh, fully set-up host per open, also kept in the host field for returnResult.
    val host = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get().also { host = it }
    CommentaryPresenter.show(host, item) { opened += it }
    // Robolectric records started activities without launching them, so the sheet's intent is
    // taken from the host's shadow and launched as a scenario by hand.
    request = shadowOf(host).nextStartedActivityForResult.intent
    return ActivityScenario.launchActivityForResult<ComposeBridgeActivity>(request).also {
      scenarios += it
      // Waiting for the title ensures the sheet has composed before the test interacts with it.
      waitFor(item.title)
    }
  }

  /** Hands the finished sheet's result back to the screen that opened it. */
  private fun returnResult(scenario: ActivityScenario<ComposeBridgeActivity>) {
    // scenario.result throws until the activity has finished with a result, so the call is polled
    // inside runCatching.
    waitUntil { runCatching { scenario.result }.isSuccess }
    // Delivering the result to the host makes the presenter run the opened callback for any link
    // the result names.
    shadowOf(host).receiveResult(request, scenario.result.resultCode, scenario.result.resultData)
    // Closed here as well; the second close in teardown is wrapped in runCatching.
    scenario.close()
  }

  /**
   * With substring set, a node whose text only contains the string also matches; the timeout is
   * ten seconds.
   */
  private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntilAtLeastOneExists(hasText(text, substring), 10_000)

  /**
   * Each poll drains the main looper and flushes state writes before checking, so server replies
   * posted to the main thread show up in the condition.
   */
  private fun waitUntil(condition: () -> Boolean) = rule.waitUntil(10_000) {
    shadowOf(Looper.getMainLooper()).idle()
    stateWrites.isIdleNow
    condition()
  }

  /**
   * Keeps only comment records, dropping likes and other types; an item with no commentary entry
   * gives an empty list.
   */
  private fun comments(item: String = "s1") = server.data.commentary[item].orEmpty().filter { it.type == "comment" }

  /**
   * Reads the latest platform AlertDialog, not a Compose dialog, through its shadow; it fails if
   * no dialog has been shown.
   */
  private fun dialogTexts(): List<String> {
    val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    return listOf(shadowOf(dialog).title.toString(), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
  }

  @Test
  fun theSheetShowsTheCommentsLikesAndFlipsOfTheItem() {
    // Adds an item that refers to s1 into the Space Notes magazine, so the Flips tab has one
    // entry.
    server.data.magazines.first { it.title == "Space Notes" }.items += JsonObject().apply { addProperty("id", "f1"); addProperty("refersTo", "s1") }
    open()
    waitFor("What a sight, thanks for sharing")
    // The header count is one below comments().size in these tests: here it is 1, and after a
    // third record is posted it becomes 2.
    rule.onNodeWithText("1 comment").assertExists()
    rule.onNodeWithText("Robert Roe").assertExists()
    rule.onNodeWithText("Comments from the fediverse").assertExists()
    rule.onNodeWithText("Fediverse · social.example").assertExists()
    // Each tab loads its own list and shows its own count.
    rule.onNodeWithText("Likes").performClick()
    waitFor("1 like")
    rule.onNodeWithText("Nova Newcomer").assertExists()
    rule.onNodeWithText("Flips").performClick()
    waitFor("1 flip")
    rule.onNodeWithText("Robin Reader").assertExists()
  }

  @Test
  fun anItemWithoutCommentsInvitesTheFirst() {
    // s2 has no comment records, which is why the sheet shows the empty state.
    open(FeedItem("post").apply { id = "s2"; title = "Deep sea lights" })
    waitFor("0 comments")
    rule.onNodeWithText("Be the first to comment").assertExists()
  }

  @Test
  fun aCommentWithAMentionIsPostedAndShows() {
    open()
    rule.onNodeWithText("Comment").performClick()
    waitFor("New comment")
    // typed one key at a time, as a keyboard does
    val field = rule.onNode(hasSetTextAction())
    "Look @robe".forEach { field.performTextInput("$it") }
    // Typing "@robe" brings up suggestions; each row shows the display name followed by the
    // handle.
    waitFor("Robert Roe @robertroe")
    rule.onNodeWithText("Robert Roe @robertroe").performClick()
    // Picking a suggestion replaces the partial "@robe" with the full handle and adds a trailing
    // space.
    rule.onNode(hasSetTextAction()).assert(hasText("Look @robertroe "))
    "up".forEach { field.performTextInput("$it") }
    rule.onNodeWithText("Post").performClick()
    // Three records means the two from the sample data plus the new one.
    waitUntil { comments().size == 3 }
    val posted = comments().last()
    assertEquals("Look @robertroe up", posted.text)
    // The mention is stored apart from the text, by username and without the "@".
    assertEquals(listOf("robertroe"), posted.mentions)
    assertEquals("1001", posted.userid)
    waitFor("Look @robertroe up", substring = true)
    // The count is looked up in the unmerged tree, where its own text node can be found.
    rule.waitUntil(5_000) { rule.onAllNodesWithText("2 comments", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
  }

  @Test
  fun tappingACommentRepliesToItAndTheButtonResumesTheReply() {
    open()
    waitFor("What a sight, thanks for sharing")
    // Tapping a comment starts a reply to it.
    rule.onNodeWithText("What a sight, thanks for sharing").performClick()
    waitFor("Reply to Robert Roe")
    rule.onNodeWithText("Cancel").performClick()
    rule.onNode(hasContentDescription("") and hasClickAction()).performClick()
    waitFor("Reply to Robert Roe")
    rule.onNode(hasSetTextAction()).performTextInput("Me too")
    // The compose bar previews the pending reply text.
    waitFor("Your reply: Me too")
    rule.onNodeWithText("Post").performClick()
    waitUntil { comments().size == 3 }
    // The reply records the tapped comment's id as its parent.
    assertEquals("c1", comments().last().parent)
  }

  @Test
  fun aHurtfulCommentIsPostedOnlyAfterConfirming() {
    open()
    rule.onNodeWithText("Comment").performClick()
    rule.onNode(hasSetTextAction()).performTextInput("What an idiot")
    rule.onNodeWithText("Post").performClick()
    // Hurtful text is held back behind a confirmation dialog instead of being posted.
    waitFor("Post this comment?")
    // "community guidelines" is a link to the guidelines
    val message = rule.onNodeWithText("Your comment may break the community guidelines. Post it anyway?").fetchSemanticsNode().config[SemanticsProperties.Text].first()
    // The guidelines link is the only annotation tagged "URL" in the whole message.
    assertEquals("https://news.example.org/community-guidelines", message.getStringAnnotations("URL", 0, message.length).single().item)
    // Nothing has been posted before the user confirms.
    assertEquals(2, comments().size)
    rule.onNodeWithText("Post anyway").performClick()
    waitUntil { comments().size == 3 }
    assertEquals("What an idiot", comments().last().text)
  }

  @Test
  fun followingACommenterAndTheFediverseOnboarding() {
    open()
    waitFor("Watched it from my roof last night")
    // The second Follow node belongs to the commenter whose uid 1003 the server then records.
    rule.onAllNodes(hasText("Follow"))[1].performClick()
    // followedUsers is keyed by the follower's uid.
    waitUntil { server.data.followedUsers["1001"] == listOf("1003") }
    waitFor("Following")
    // Tapping Following again unfollows the user.
    rule.onNodeWithText("Following").performClick()
    waitUntil { server.data.followedUsers["1001"]!!.isEmpty() }

    // Ada is on the fediverse; the user has no fediverse profile yet: following and replying onboard
    rule.onAllNodes(hasText("Follow"))[2].performClick()
    assertEquals("Join the fediverse", dialogTexts()[0])
    // Resetting ensures the next check sees only a newly shown dialog.
    ShadowAlertDialog.reset()
    // Replying to the fediverse comment also leads into onboarding first.
    rule.onNodeWithText("Watched it from my roof last night").performClick()
    assertEquals("Join the fediverse", dialogTexts()[0])
    // Neither onboarding path followed anyone.
    assertTrue(server.data.followedUsers["1001"]!!.isEmpty())
  }

  @Test
  fun withAFediverseProfileAFediverseAccountIsFollowed() {
    signIn(fediverse = true)
    open()
    waitFor("Watched it from my roof last night")
    rule.onAllNodes(hasText("Follow"))[2].performClick()
    // With a fediverse profile, the fediverse account (2001) is followed directly.
    waitUntil { server.data.followedUsers["1001"] == listOf("2001") }
  }

  @Test
  fun ownCommentsAreRemovedAndOthersBlockedOrReportedAfterConfirming() {
    // Adds a comment by the signed-in user before the sheet loads.
    server.data.commentary["s1"]!! += CommentaryRecord("c9", "comment", "1001", "My own thought")
    open()
    waitFor("My own thought")
    // A long press opens the comment's menu; the user's own comments offer removal.
    rule.onNodeWithText("My own thought").performTouchInput { longClick() }
    rule.onNodeWithText("Remove comment").performClick()
    waitFor("This comment will be removed for everyone.")
    rule.onNodeWithText("Are you sure?").assertExists()
    // The second "Remove comment" is the confirm button of the dialog.
    rule.onNodeWithText("Remove comment").performClick()
    waitUntil { comments().none { it.id == "c9" } }
    waitUntil { ShadowToast.getTextOfLatestToast() == "Comment removed" }

    // Other people's comments offer Report author instead.
    rule.onNodeWithText("What a sight, thanks for sharing").performTouchInput { longClick() }
    rule.onNodeWithText("Report author").performClick()
    waitFor("Report this person to the moderators?")
    rule.onNodeWithText("Report author").performClick()
    // A report reaches the server as a flag carrying the reported uid and type.
    waitUntil { server.data.flags.any { it["fuid"] == "1003" && it["type"] == "reportUser" } }

    // Fediverse comments have a menu button
    rule.onNode(hasContentDescription("More")).performClick()
    rule.onNodeWithText("Block user").performClick()
    waitFor("You will no longer see posts from this person.")
    rule.onNodeWithText("Cancel").performClick()
    // Cancelling leaves nothing blocked.
    assertTrue(server.data.blockedUsers["1001"].isNullOrEmpty())
    rule.onNode(hasContentDescription("More")).performClick()
    rule.onNodeWithText("Block user").performClick()
    waitFor("You will no longer see posts from this person.")
    rule.onNodeWithText("Block user").performClick()
    waitUntil { server.data.blockedUsers["1001"] == listOf("2001") }
    // Once the author is blocked, their comment disappears from the sheet.
    rule.waitUntilDoesNotExist(hasText("Watched it from my roof last night"), 5_000)
  }

  @Test
  fun theItemIsLikedFromTheHeader() {
    open()
    waitFor("What a sight, thanks for sharing")
    rule.onNodeWithText("Like").performClick()
    waitUntil { server.data.commentary["s1"]!!.any { it.type == "like" && it.userid == "1001" } }
    waitFor("Unlike")
    rule.onNodeWithText("Likes").performClick()
    // Two likes: the one from the sample data plus the user's own.
    waitFor("2 likes")
  }

  @Test
  fun theSectionAndAnAuthorOpenForTheScreenThatOpenedTheSheet() {
    val scenario = open()
    // Tapping the section name finishes the sheet with a result that names the section.
    rule.onNodeWithText("Science").performClick()
    returnResult(scenario)
    assertEquals(listOf("flipboard/topic%2Fscience"), opened.map { it.sectionId })

    val again = open()
    rule.onNodeWithText("Comment").performClick()
    waitFor("Robert Roe")
    // Tapping an author's name opens their profile as the user section of uid 1003.
    rule.onNodeWithText("Robert Roe").performClick()
    returnResult(again)
    assertEquals("flipboard/user%2F1003", opened.last().sectionId)
  }

  @Test
  fun aMentionInACommentOpensTheMentionedProfile() {
    server.data.commentary["s1"]!! += CommentaryRecord("c9", "comment", "1002", "Hello @reader", mentions = listOf("reader"))
    val scenario = open()
    waitFor("Hello @reader")
    // The mention is a link inside the comment's text
    rule.onNodeWithText("Hello @reader", useUnmergedTree = true).onChild().performSemanticsAction(SemanticsActions.OnClick)
    returnResult(scenario)
    // The mention of "reader" resolves to the profile of uid 1001.
    assertEquals("flipboard/user%2F1001", opened.single().sectionId)
  }

  @Test
  fun aMentionInTheItemsTextOpensTheMentionedProfile() {
    val scenario = open(FeedItem("post").apply { id = "s2"; title = "Deep sea lights"; text = "Photos by @robertroe" })
    rule.onNodeWithText("Photos by @robertroe", useUnmergedTree = true).onChild().performSemanticsAction(SemanticsActions.OnClick)
    returnResult(scenario)
    // A mention in the item's own text opens a section keyed by username rather than by uid.
    assertEquals("flipboard/username%2Frobertroe", opened.single().sectionId)
  }

  @Test
  fun aServerThatCannotBeReachedIsReported() {
    // The server is stopped before the sheet opens, so loading fails and the error toast is
    // expected.
    server.stop()
    open()
    waitUntil { ShadowToast.getTextOfLatestToast() == "Could not load the comments." }
  }
}
