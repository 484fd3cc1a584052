/*
 * Shows user messages, sheets, dialogs, snackbars and tips through UserCommsHelper against a local
 * API server loaded from a sample data file, with a signed-in user and one activity. start points
 * the app at the server, clears usage events and records in seen each id that
 * UserCommsHelper.eventSubject emits; stop destroys every launched activity and stops the server.
 * Most displays arrive asynchronously, so the tests poll with waitUntil and find views by their
 * text in the window, the latest dialog or the latest popup still showing. The assertions read the
 * shown text, the started intents, the exit usage events and the marks left in TooltipPreferences.
 */
package app.ads

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import apiserver.ApiServer
import com.google.gson.JsonParser
import flipboard.activities.EduFullScreenActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.FeedSectionLink
import flipboard.model.UserInfo
import flipboard.service.FlipboardApp
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UserCommsHelperTest {
  private lateinit var server: ApiServer
  private val app get() = FlipboardApp.getInstance()
  private val controllers = mutableListOf<ActivityController<*>>()
  private lateinit var activity: FlipboardActivity
  private val seen = mutableListOf<String>()

  @Before
  fun start() {
    // The server data comes from the sample file; its url is saved under the key the app reads its
    // server address from, and commit writes it before anything asks.
    server = ApiServer(File("stubs/apiserver/sample-data.json")).start()
    app.getPreferences().edit().putString(FlipboardApp.SERVER_URL, server.url).commit()
    app.setSignedIn(UserInfo().apply { uid = "1001"; username = "reader" })
    UsageEvent.submitted.clear()
    // Every id the helper marks comes through here, and the tests look for it in seen.
    UserCommsHelper.eventSubject.events().subscribe { seen += it }
    activity = launch(FlipboardActivity::class.java, null)
  }

  @After
  fun stop() {
    controllers.forEach { it.pause().stop().destroy() }
    server.stop()
  }

  /**
   * Each launched controller is kept so that stop can destroy it.
   */
  private fun <A : FlipboardActivity> launch(type: Class<A>, intent: Intent?): A =
    Robolectric.buildActivity(type, intent).also { controllers += it }.setup().get()

  /**
   * Idles the main looper every 10 ms until the condition holds, and fails with "timed out" after
   * 10 seconds.
   */
  private fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
  }

  /**
   * Depth-first search for the first TextView whose text is exactly text.
   */
  private fun View.find(text: String): View? = when {
    this is TextView && this.text.toString() == text -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
    else -> null
  }

  private fun screen() = activity.window.decorView

  private fun dialogView() = ShadowDialog.getLatestDialog()?.window?.decorView

  /**
   * Only a popup that is still showing counts; a dismissed one reads as null.
   */
  private fun popupView() = shadowOf(app as android.app.Application).latestPopupWindow?.takeIf { it.isShowing }?.contentView

  /**
   * Exit events for one message, told apart by item_type.
   */
  private fun exits(id: String) = UsageEvent.submitted.filter {
    it.action == UsageEvent.EventAction.exit && it.data[UsageEvent.CommonEventData.item_type] == id
  }

  private fun nextStarted(): Intent? = shadowOf(activity).nextStartedActivity

  @Test
  fun messagesLoadFromTheStoreAndTheServerList() {
    // the app ships the toxic-comment warning, so it shows before any server answers
    assertEquals(setOf("toxic_warning_dialog"), UserCommsStore.load(app).keys)

    // a message from the server's list shows from the cache once the list has come, server gone
    server.data.userComms += JsonParser.parseString(
      """{"id": "news_toast", "type": "DIRECT_RESPONSE", "displayStyleType": "TOAST", "title": "New stories are in"}""").asJsonObject
    UserCommsHelper.fetchFromServer()
    // Gives the fetch time to finish, so the list is cached before the server goes away.
    Thread.sleep(1_000)
    server.stop()
    var failed = false
    // Shown from the cache, with no server left to ask.
    UserCommsHelper.show(activity, "news_toast", onErrorCallback = { failed = true })
    waitUntil { ShadowToast.getTextOfLatestToast() == "New stories are in" }
    // An id held in neither the store nor the list calls the error callback.
    UserCommsHelper.show(activity, "not_held_anywhere", onErrorCallback = { failed = true })
    waitUntil { failed }
  }

  @Test
  fun slideUpSheetOpensItsLinkAndToastShows() {
    UserCommsHelper.show(activity, "welcome_sheet")
    // The sheet comes from the server's sample data; wait until its button is on screen.
    waitUntil { dialogView()?.find("Take the tour") != null }
    assertEquals("Follow topics to fill your home with stories.", (dialogView()!!.find("Follow topics to fill your home with stories.") as TextView).text)
    // The button opens its link with navFrom=snackbar added, and the exit event records accept as
    // its target.
    dialogView()!!.find("Take the tour")!!.performClick()
    shadowOf(Looper.getMainLooper()).idle()
    val opened = nextStarted()!!
    assertEquals(Intent.ACTION_VIEW, opened.action)
    assertEquals("https://news.example.org/tour?navFrom=snackbar", opened.dataString)
    assertEquals(UsageEvent.CommonEventData.accept, exits("welcome_sheet").single().data[UsageEvent.CommonEventData.target_id])

    UserCommsHelper.show(activity, "thanks_toast")
    waitUntil { ShadowToast.getTextOfLatestToast() == "Thanks for your feedback" }
  }

  @Test
  fun toxicWarningIsADialogWithAGuidelinesLink() {
    var accepted: Int? = null
    // The callback receives the button that was pressed.
    UserCommsHelper.showToxicWarning(activity) { _, which -> accepted = which }
    waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    val message = dialog.findViewById<TextView>(android.R.id.message)!!
    assertTrue(message.text.toString().startsWith("Your comment may break the community guidelines"))
    // LinkMovementMethod makes the link in the message tappable.
    assertTrue(message.movementMethod is LinkMovementMethod)
    // a tap on the link opens the guidelines
    (message.text as Spanned).getSpans(0, message.text.length, URLSpan::class.java).single().onClick(message)
    assertEquals("https://news.example.org/community-guidelines", nextStarted()!!.dataString)
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(DialogInterface.BUTTON_POSITIVE, accepted)
    // the exit of an accepted warning carries no target (setAcceptTarget)
    assertNull(exits("toxic_warning_dialog").single().data[UsageEvent.CommonEventData.target_id])
  }

  @Test
  fun addToHomeTipAddsTheTopicThenLeadsToItsTips() {
    val science = Section("flipboard/topic%2Fscience", "topic", "Science", "flipboard")
    UserCommsHelper.showAddToHomeTipFor(activity, science, "follow_button")
    waitUntil { dialogView()?.find("Add Science to your home?") != null }
    dialogView()!!.find("Add to home")!!.performClick()
    // Accepting adds the topic to user 1001's favorites on the server, then records an add_to_home
    // event.
    waitUntil { server.data.favorites["1001"].orEmpty().contains(science.sectionId) }
    waitUntil { UsageEvent.submitted.any { it.data[UsageEvent.CommonEventData.type] == "add_to_home" } }

    // a topic chains into the check-it-out snackbar, whose action marks the next tip and opens the topic
    waitUntil { screen().find("Check it out") != null }
    assertEquals("Added to your home", (screen().find("Added to your home") as TextView).text)
    screen().find("Check it out")!!.performClick()
    shadowOf(Looper.getMainLooper()).idle()
    // The action marks topic_added_to_home_tip as seen and the check-it-out tooltip as shown, and
    // opens the topic's page in the home carousel.
    assertTrue("topic_added_to_home_tip" in seen)
    val opened = nextStarted()!!
    assertEquals(HomeCarouselActivity.Destination.SectionPage(science.remoteId),
      opened.getSerializableExtra(HomeCarouselActivity.EXTRA_DESTINATION))
    assertTrue(TooltipPreferences.wasShown("topic_added_to_home_check_it_out"))

    // The tip is a popup that names the topic.
    UserCommsHelper.showTopicAddedTip(activity, activity.getContentView())
    waitUntil { popupView()?.find("Science is on your home now") != null }
  }

  @Test
  fun launchGroupShowsItsPagesAndOpensExplore() {
    // The launch group starts a full-screen page and marks launch_group_magazines as shown.
    UserCommsHelper.showLaunchGroup(activity)
    var started: Intent? = null
    waitUntil { nextStarted()?.also { started = it } != null }
    assertTrue(TooltipPreferences.wasShown("launch_group_magazines"))
    // The intent it started is launched by hand to get the page.
    val page = launch(EduFullScreenActivity::class.java, started)
    val view = page.window.decorView
    assertTrue(view.find("Magazines to start with") != null)
    // Next moves to the second page; Explore then finishes the page, opens explore with no group
    // and records accept.
    view.find("Next")!!.performClick()
    assertTrue(view.find("Follow what you like") != null)
    view.find("Explore")!!.performClick()
    assertTrue(page.isFinishing)
    val opened = shadowOf(page).nextStartedActivity
    assertEquals(HomeCarouselActivity.Destination.Explore(null), opened.getSerializableExtra(HomeCarouselActivity.EXTRA_DESTINATION))
    assertEquals(UsageEvent.CommonEventData.accept, exits("launch_group_magazines").single().data[UsageEvent.CommonEventData.target_id])

    // shown again, it opens at the first page not yet seen (all seen: the first); closing is a dismissal
    val again = launch(EduFullScreenActivity::class.java, started)
    // Closing the second showing and destroying it records the second exit, which has no target.
    again.window.decorView.find("Close")!!.performClick()
    // Removed from controllers so that stop does not destroy it a second time.
    controllers.removeAt(controllers.size - 1).pause().stop().destroy()
    assertEquals(2, exits("launch_group_magazines").size)
    assertNull(exits("launch_group_magazines").last().data[UsageEvent.CommonEventData.target_id])
  }

  @Test
  fun likeFeedbackSnackbarFollowsTheAuthor() {
    val link = FeedSectionLink().apply { remoteid = "flipboard/user%2F1003"; title = "Robert Roe" }
    // The like feedback offers to follow the author of the liked item.
    UserCommsHelper.showLikeFeedbackSnackbar(activity, activity.getContentView(), link)
    waitUntil { screen().find("Want more from Robert Roe?") != null }
    screen().find("Follow")!!.performClick()
    shadowOf(Looper.getMainLooper()).idle()
    // Follow opens a follow deep link for the author's section, after which the snackbar changes
    // to Following.
    assertEquals("app://follow?section_id=flipboard/user%2F1003&navFrom=snackbar", nextStarted()!!.dataString)
    waitUntil { screen().find("Following Robert Roe") != null }
  }

  @Test
  fun personalizeTipShowsOnceAfterItsIdIsMarked() {
    UserCommsHelper.showPersonalizeTip(activity, activity.getContentView())
    shadowOf(Looper.getMainLooper()).idle()
    // Nothing shows before personalize_for_you has been marked.
    assertNull(popupView())

    UserCommsHelper.markSeen("personalize_for_you")
    // Marking the same id twice emits it only once, as seen holds a single entry.
    UserCommsHelper.markSeen("personalize_for_you")
    assertEquals(listOf("personalize_for_you"), seen)
    UserCommsHelper.showPersonalizeTip(activity, activity.getContentView())
    waitUntil { popupView()?.find("Tune your feed here") != null }
    // Got it marks the follow tab tip as seen and records the personalize tooltip as shown.
    popupView()!!.find("Got it")!!.performClick()
    assertTrue("follow_tab_tip_id" in seen)
    assertTrue(TooltipPreferences.wasShown("personalize_for_you"))
  }
}
