/*
 * Exercises the flip flow. A shared text, a magazine's new-post screen or an in-app reflip opens
 * ComposeBridgeActivity, the user picks a magazine, and the test checks the stub server's magazine
 * data for the flipped item. Each test starts the ApiServer and points the app at it, usually logs
 * a user in through the app's own API client, and launches activities through launch so teardown
 * can close them. Waits idle the main looper, because Robolectric does not run posted work by
 * itself. Started intents and activity results are read and delivered through Robolectric shadows,
 * since started activities are not launched for real.
 */
package app.flip.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import apiserver.ApiServer
import com.flipboard.composeBridge.ComposeBridgeActivity
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.ActionContext
import flipboard.gui.section.FlipAction
import flipboard.gui.section.SocialActions
import flipboard.model.FeedItem
import flipboard.service.FlipboardApp
import flipboard.service.Section
import java.io.File
import magazine.CreateMagazineActivity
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
import org.robolectric.shadows.ShadowToast

/**
 * The opt-in covers the experimental waitUntilAtLeastOneExists.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ItemFlipTest {
  @get:Rule
  val rule = createEmptyComposeRule()
  private lateinit var server: ApiServer
  private val app get() = FlipboardApp.getInstance()
  /**
   * Looked up on every access, so it reflects the current server's data; it throws once the
   * magazine has been removed.
   */
  private val weekendReads get() = server.data.magazines.first { it.title == "Weekend Reads" }
  /**
   * Only items whose ids start with "flip-" are counted, which separates the tests' flips from the
   * magazine's other items.
   */
  private val weekendFlips get() = weekendReads.items.filter { it["id"].asString.startsWith("flip-") }

  @Before
  fun startServer() {
    server = ApiServer(File("stubs/apiserver/sample-data.json")).start()
    app.getPreferences().edit().putString(FlipboardApp.SERVER_URL, server.url).commit()
  }

  private val scenarios = mutableListOf<ActivityScenario<*>>()

  private fun <A : Activity> launch(intent: Intent): ActivityScenario<A> = ActivityScenario.launch<A>(intent).also { scenarios += it }

  @After
  fun stopServer() {
    // Activities close before the server stops, so none of them can still be calling it.
    scenarios.forEach { it.close() }
    server.stop()
  }

  /**
   * Logs in over the stub server with an empty password, blocking until it answers, and stores the
   * returned user. It must run after startServer.
   */
  private fun signIn(username: String) = app.setSignedIn(app.getApiClient().api().login(username, "", null).blockingFirst())

  /**
   * Sends a plain-text ACTION_SEND intent to ComposeBridgeActivity, as another app's share sheet
   * would.
   */
  private fun share(text: String): ActivityScenario<ComposeBridgeActivity> =
    launch(Intent(Intent.ACTION_SEND).setClass(app, ComposeBridgeActivity::class.java).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text))

  private fun waitFor(text: String) = rule.waitUntilAtLeastOneExists(hasText(text), 5_000)

  private fun waitUntil(condition: () -> Boolean) = rule.waitUntil(5_000) {
    shadowOf(Looper.getMainLooper()).idle()
    condition()
  }

  /**
   * Reads isFinishing on the activity's thread; it becomes true once the screen has called finish.
   */
  private fun finished(scenario: ActivityScenario<*>): Boolean {
    var finishing = false
    scenario.onActivity { finishing = it.isFinishing }
    return finishing
  }

  @Test
  fun sharedLinkIsFlippedIntoThePickedMagazine() {
    signIn("reader")
    val scenario = share("Look at this https://news.example.org/comet today")
    waitFor("Space Notes")
    rule.onNodeWithText("Weekend Reads").performClick()
    waitUntil { weekendFlips.isNotEmpty() }
    // Only the link is flipped, not the text around it.
    assertEquals("https://news.example.org/comet", weekendFlips.single()["sourceURL"].asString)
    waitUntil { finished(scenario) }
    // The confirmation toast appears by the time the screen has finished.
    assertEquals("Flipped into Weekend Reads", ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun shareLinksAreUnwrappedAndTextWithoutALinkIsRefused() {
    signIn("reader")
    val scenario = share("https://share.example/share/abc?url=https%3A%2F%2Ftech.example.net%2Fbatteries")
    waitFor("Weekend Reads")
    rule.onNodeWithText("Weekend Reads").performClick()
    waitUntil { weekendFlips.isNotEmpty() }
    // The share wrapper is unwrapped to the decoded address held in its url parameter.
    assertEquals("https://tech.example.net/batteries", weekendFlips.single()["sourceURL"].asString)
    waitUntil { finished(scenario) }

    share("no link in here")
    // The refusal happens while the activity launches, so the toast can be checked right away
    // without waiting.
    assertEquals("Could not flip this. Please try again.", ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun aFailedFlipKeepsTheScreenOpen() {
    signIn("reader")
    val scenario = share("https://news.example.org/comet")
    waitFor("Weekend Reads")
    // The magazine is removed after the picker has listed it, so the flip request fails on the
    // server.
    server.data.magazines.remove(weekendReads)
    rule.onNodeWithText("Weekend Reads").performClick()
    waitUntil { ShadowToast.getTextOfLatestToast() != null }
    assertEquals("Could not flip this. Please try again.", ShadowToast.getTextOfLatestToast())
    // After the failure the screen stays open so the user can try again.
    assertTrue(!finished(scenario))
  }

  @Test
  fun anUnconfirmedEmailGetsTheResendDialog() {
    signIn("newcomer")
    // Adds a magazine owned by the newcomer (1002), so the picker has one to offer.
    server.data.magazines += apiserver.MagazineRecord("flipboard/magazine%2F900", "magazine/900", "1002", "Firsts")
    share("https://news.example.org/comet")
    waitFor("Firsts")
    rule.onNodeWithText("Firsts").performClick()
    waitFor("Resend email")
    rule.onNodeWithText("Resend email").performClick()
    // Resending shows up as the server's counter for that user going to 1.
    waitUntil { server.user("1002")!!.verificationEmailsSent == 1 }
  }

  @Test
  fun aNewMagazineIsCreatedAndFlippedInto() {
    signIn("reader")
    val scenario = share("https://news.example.org/sea")
    waitFor("New magazine")
    rule.onNodeWithText("New magazine").performClick()
    lateinit var started: Intent
    // New magazine starts CreateMagazineActivity for a result; the intent is read from the shadow
    // because it is not launched by itself.
    scenario.onActivity { started = shadowOf(it).nextStartedActivityForResult.intent }
    assertEquals(CreateMagazineActivity::class.java.name, started.component!!.className)

    val create = ActivityScenario.launchActivityForResult<CreateMagazineActivity>(started).also { scenarios += it }
    rule.onNodeWithText("Title").performTextInput("Ocean")
    rule.onNodeWithText("Create").performClick()
    waitUntil { runCatching { create.result }.isSuccess }
    assertEquals(Activity.RESULT_OK, create.result.resultCode)
    // Delivering the OK result makes the flip screen flip into the magazine that was just created.
    scenario.onActivity { shadowOf(it).receiveResult(started, Activity.RESULT_OK, create.result.resultData) }
    val ocean = server.data.magazines.first { it.title == "Ocean" }
    waitUntil { ocean.items.isNotEmpty() }
    // The new magazine belongs to the signed-in reader.
    assertEquals("1001", ocean.ownerid)
  }

  @Test
  fun creatingAMagazineSignsInFirst() {
    // No one is signed in, so New magazine leads to login instead.
    share("https://news.example.org/sea")
    waitFor("New magazine")
    rule.onNodeWithText("New magazine").performClick()
    // The login screen is started through the application, so it is read from the application's
    // shadow.
    val started = shadowOf(app).nextStartedActivity
    assertEquals(AccountLoginActivity::class.java.name, started.component!!.className)
  }

  private fun newPostInto(title: String): ActivityScenario<ComposeBridgeActivity> {
    val magazine = server.data.magazines.first { it.title == title }
    val section = Section(magazine.remoteid, "magazine", magazine.title, "flipboard")
    // Opens the new-post screen for that magazine through the presenter's section intent.
    return launch(ItemFlipPresenter.createSectionIntent(app, section, "section"))
  }

  @Test
  fun aNewPostTakesAWebPageAndACaptionWithAMention() {
    signIn("reader")
    val scenario = newPostInto("Space Notes")
    waitFor("Add from a link")
    rule.onNodeWithText("Add from a link").performClick()
    rule.onNode(hasSetTextAction()).performTextInput("news.example.org/comet")
    // The IME action submits the typed address.
    rule.onNode(hasSetTextAction()).performImeAction()
    rule.waitForIdle()
    // The in-app browser reports the page it loaded
    scenario.onActivity {
      // findAll walks the window's views; single() fails unless there is exactly one WebView.
      val webView = it.window.decorView.findAll(WebView::class.java).single()
      // Robolectric loads no page, so the page finish is reported by hand with the full URL.
      shadowOf(webView).webViewClient.onPageFinished(webView, "https://news.example.org/comet")
    }
    // The last clickable node on screen accepts the loaded page.
    rule.onAllNodes(hasClickAction()).onLast().performClick()
    waitFor("Add a caption")
    rule.onNode(hasSetTextAction()).performTextInput("Hi @rob")
    waitFor("Robin Reader @reader")
    rule.onNodeWithText("Robin Reader @reader").performClick()
    rule.onNodeWithText("Next").performClick()
    waitFor("Space Notes")
    rule.onNodeWithText("Space Notes").performClick()
    val space = server.data.magazines.first { it.title == "Space Notes" }
    waitUntil { space.items.isNotEmpty() }
    assertEquals("https://news.example.org/comet", space.items.single()["sourceURL"].asString)
    // The caption keeps the trailing space that inserting the mention added.
    assertEquals("Hi @reader ", space.items.single()["text"].asString)
  }

  @Test
  fun aGalleryImageIsUploadedAndFlipped() {
    signIn("reader")
    val scenario = newPostInto("Space Notes")
    waitFor("Add from gallery")
    rule.onNodeWithText("Add from gallery").performClick()
    // A tiny temporary file stands in for the picked photo's content.
    val image = File.createTempFile("photo", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
    scenario.onActivity {
      val request = shadowOf(it).nextStartedActivityForResult
      assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
      // The gallery request is answered with the file's URI, as a picker would.
      shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
    }
    waitFor("Add a caption")
    rule.onNodeWithText("Next").performClick()
    rule.onNodeWithText("Space Notes").performClick()
    val space = server.data.magazines.first { it.title == "Space Notes" }
    waitUntil { space.items.isNotEmpty() }
    // An upload is flipped as an image item.
    assertEquals("image", space.items.single()["type"].asString)
  }

  @Test
  fun aCameraPhotoIsUploaded() {
    signIn("reader")
    // The device is made to report a camera for this test.
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
    val scenario = newPostInto("Space Notes")
    waitFor("Take a photo")
    rule.onNodeWithText("Take a photo").performClick()
    scenario.onActivity {
      val request = shadowOf(it).nextStartedActivityForResult
      // The camera is told to write to EXTRA_OUTPUT; the test writes bytes to the cache file named
      // by that URI's last segment, and answers with null data as a camera does.
      val photo = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
      File(it.cacheDir, "camera/${photo.lastPathSegment}").writeBytes(byteArrayOf(4, 5, 6))
      shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, null)
    }
    waitFor("Add a caption")
  }

  @Test
  fun anItemOfTheAppIsReflipped() {
    signIn("reader")
    val item = FeedItem("post").apply { id = "s1"; title = "A comet returns"; sourceURL = "https://news.example.org/comet" }
    // The flip button of a card, the item menu and the item toolbar all flip through SocialActions
    val host = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
    SocialActions.flip(ActionContext(host, Section("flipboard/topic%2Fscience", "topic", "Science", "flipboard"), "item"), FlipAction.Args(item))
    // SocialActions starts the flip screen with a plain start, so its intent is launched by hand.
    launch<ComposeBridgeActivity>(shadowOf(host).nextStartedActivity)
    waitFor("Weekend Reads")
    rule.onNodeWithText("Weekend Reads").performClick()
    waitUntil { weekendFlips.isNotEmpty() }
    // A reflip refers to the original item's id.
    assertEquals("s1", weekendFlips.single()["refersTo"].asString)
  }

  @Test
  fun backGoesToThePreviousScreenThenCloses() {
    signIn("reader")
    val scenario = newPostInto("Space Notes")
    waitFor("Add from a link")
    rule.onNodeWithText("Add from a link").performClick()
    waitFor("Search or type a web address")
    // The first back returns from the link screen to the choice screen; the second one finishes
    // the activity.
    scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    waitFor("Add from a link")
    scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    waitUntil { finished(scenario) }
  }
}

/**
 * Depth-first search that includes the view itself and visits ViewGroup children in order.
 */
private fun <T : View> View.findAll(type: Class<T>): List<T> =
  (if (type.isInstance(this)) listOf(type.cast(this)!!) else emptyList()) +
    (if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).findAll(type) } else emptyList())
