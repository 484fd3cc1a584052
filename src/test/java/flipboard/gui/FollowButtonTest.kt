/*
 * Tests FollowButton in an activity that StandInServer provides: following, unfollowing, sign-in
 * before following, and buttons for the same section staying in step. Each test builds its own
 * StandInServer first, signed in as 1001 or signed out with a null uid, because the activity and
 * the teardown both go through it. button() adds a FollowButton to the screen and gives it a
 * section parsed from JSON; tap() clicks one of its child views and idles. shown() reads the
 * flipper's child, 0 for Follow and 1 for Following, and server.data shows which requests arrived.
 */
package flipboard.gui

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import flipboard.activities.AccountLoginActivity
import flipboard.core.R
import flipboard.service.FlipboardApp
import flipboard.toolbox.usage.UsageEvent
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FollowButtonTest {
  private lateinit var server: StandInServer
  private val activity get() = server.activity
  private val user get() = FlipboardApp.getInstance().currentUser()
  /**
   * Left without its closing brace so callers can add fields: "$space}" is the bare topic, and
   * "$space, \"requiresAccountToFollow\": true}" adds one flag.
   */
  private val space = """{"remoteid": "flipboard/topic%2Fspace", "title": "Space", "feedType": "topic""""

  @After
  fun stop() = server.stop()

  /** A follow button on the screen, as the toolbar adds one, showing [json]'s section. */
  private fun button(json: String = "$space}") = FollowButton(activity).also {
    // -2 is WRAP_CONTENT for both width and height.
    activity.addContentView(it, FrameLayout.LayoutParams(-2, -2))
    it.setSection(section(json))
    Thread.sleep(200) // it starts listening for follow events on a background thread
  }

  /**
   * Index of the shown child: 0 after an unfollow, 1 after a follow.
   */
  private fun FollowButton.shown() = findViewById<ViewFlipper>(R.id.follow_button_flipper)!!.displayedChild

  /**
   * idleUntil is called with an always-true condition for its idling, so work posted by the click
   * runs before the test goes on.
   */
  private fun FollowButton.tap(id: Int) = findViewById<View>(id)!!.performClick().also { idleUntil { true } }

  private fun onScreen(text: String) = activity.window.decorView.findText(text) != null

  /**
   * Dialogs are looked up by fragment tag; the result is null when no fragment has that tag.
   */
  private fun dialog(tag: String) = (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog as AlertDialog?

  private fun following(uid: String) = server.data.follows[uid].orEmpty()

  /**
   * The button flips at once on the tap; the server records the follow, and a section that
   * supports personalization offers a sheet whose Done saves a favorite.
   */
  @Test
  fun followTellsTheServerAndOffersToPersonalize() {
    server = StandInServer()
    val button = button("$space, \"supportsPersonalization\": true}")
    button.tap(R.id.follow_button_internal)
    assertEquals(1, button.shown())
    idleUntil { onScreen("Following Space") && following("1001").lastOrNull() == "flipboard/topic%2Fspace" }

    idleUntil { ShadowDialog.getLatestDialog() is SwipeDismissDialog }
    val sheet = ShadowDialog.getLatestDialog().window!!.decorView
    assertNotNull(sheet.findText("Make Space yours"))
    sheet.findText("Done")!!.performClick()
    idleUntil { server.data.favorites["1001"].orEmpty().lastOrNull() == "flipboard/topic%2Fspace" }
  }

  /**
   * Signed out, a section that requires an account shows a login prompt, and a button set to
   * require one reads "View"; signing in and returning RESULT_OK completes the follow.
   */
  @Test
  fun followNeedsAnAccountFirstWhenTheSectionOrTheButtonAsks() {
    server = StandInServer(uid = null)
    button("$space, \"requiresAccountToFollow\": true}").tap(R.id.follow_button_internal)
    // The positive button starts AccountLoginActivity for a result.
    dialog("login")!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    idleUntil { true }
    assertEquals(AccountLoginActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)

    val button = button()
    button.setRequireAccount(true)
    assertEquals("View", button.findViewById<TextView>(R.id.follow_button_internal)!!.text)
    button.tap(R.id.follow_button_internal)
    val login = shadowOf(activity).nextStartedActivityForResult.intent
    assertEquals(AccountLoginActivity::class.java.name, login.component!!.className)
    // The user signs in before the result comes back, so the follow that resumes after it is made
    // as 1001.
    server.signIn("1001")
    shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null)
    idleUntil { following("1001").lastOrNull() == "flipboard/topic%2Fspace" }
    assertEquals(1, button.shown())
  }

  /**
   * Unfollowing asks first and leaves two sections; at two, the next unfollow is refused with an
   * alert and no confirmation.
   */
  @Test
  fun unfollowAsksFirstAndKeepsTwoSections() {
    server = StandInServer()
    // The user follows three sections, both locally and on the server, so one unfollow is still
    // allowed.
    val followed = listOf("science", "technology", "space").map { section("""{"remoteid": "flipboard/topic%2F$it"}""") }
    user.setSections(followed)
    server.data.follows["1001"] = followed.map { it.sectionId }.toMutableList()
    val button = button()
    assertEquals(1, button.shown())

    button.tap(R.id.following_button_internal)
    // The tap is logged as an "unfollow" usage event before anything is confirmed.
    assertEquals("unfollow", UsageEvent.submitted.last().data[UsageEvent.CommonEventData.type])
    val confirm = dialog("unfollow_confirmation")!!
    assertNotNull(confirm.window!!.decorView.findText("Stop following Space?"))
    confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    idleUntil { following("1001").size == 2 && onScreen("Unfollowed") }
    assertEquals(0, button.shown())

    button("""{"remoteid": "flipboard/topic%2Fscience"}""").tap(R.id.following_button_internal)
    assertEquals("You need to follow at least two sections", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    assertNull(dialog("unfollow_confirmation"))
    // The refused unfollow leaves both sections.
    assertEquals(2, user.sections.size)
  }

  /**
   * A follow made by one button for a section shows on another button for the same section; with a
   * handler set, the tap goes to it instead.
   */
  @Test
  fun buttonsStayInStepWithFollowsAndHandOverToAHandler() {
    server = StandInServer()
    val header = button()
    val toolbar = button()
    header.tap(R.id.follow_button_internal)
    idleUntil { toolbar.shown() == 1 }

    var asked: Boolean? = null
    val handled = button("""{"remoteid": "flipboard/topic%2Fart"}""")
    handled.setOnFollowButtonClicked { _, follow -> asked = follow }
    handled.tap(R.id.follow_button_internal)
    // The handler gets true for a follow and the button shows Following, yet the user follows
    // nothing new.
    assertEquals(true to 1, asked to handled.shown())
    assertNull(user.findFollowedSection("flipboard/topic%2Fart"))
  }
}
