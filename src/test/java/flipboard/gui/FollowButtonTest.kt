package flipboard.gui

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.FrameLayout
import android.widget.ViewFlipper
import androidx.fragment.app.DialogFragment
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.service.FlipboardApp
import flipboard.toolbox.usage.UsageEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FollowButtonTest {
  private lateinit var server: StandInServer
  private lateinit var screen: ActivityController<FlipboardActivity>
  private val activity get() = screen.get()
  private val user get() = FlipboardApp.getInstance().currentUser()
  private val space = """{"remoteid": "flipboard/topic%2Fspace", "title": "Space", "feedType": "topic""""

  private fun start(uid: String? = "1001") {
    server = StandInServer(uid)
    screen = newActivity()
    activity.setContentView(FrameLayout(activity))
  }

  @After
  fun stop() {
    screen.destroy()
    server.stop()
  }

  /** A follow button on the screen, as the toolbar adds one, showing [json]'s section. */
  private fun button(json: String = "$space}") = FollowButton(activity).also {
    (activity.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout).addView(it)
    it.setSection(section(json))
  }

  private fun FollowButton.shown() = findViewById<ViewFlipper>(R.id.follow_button_flipper)!!.displayedChild

  private fun FollowButton.tap(id: Int) = findViewById<View>(id)!!.performClick().also { idleUntil { true } }

  private fun onScreen(text: String) = activity.window.decorView.findText(text) != null

  private fun dialog(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

  @Test
  fun followTellsTheServerAndOffersToPersonalize() {
    start()
    val button = button("$space, \"supportsPersonalization\": true}")
    button.tap(R.id.follow_button_internal)
    assertEquals(1, button.shown())
    idleUntil { onScreen("Following Space") }
    idleUntil { server.data.follows["1001"] == listOf("flipboard/topic%2Fspace") }

    idleUntil { ShadowDialog.getLatestDialog() is SwipeDismissDialog }
    val sheet = ShadowDialog.getLatestDialog().window!!.decorView
    assertNotNull(sheet.findText("Make Space yours"))
    sheet.findText("Done")!!.performClick()
    idleUntil { server.data.favorites["1001"] == listOf("flipboard/topic%2Fspace") }
  }

  @Test
  fun followNeedsAnAccountFirstWhenTheSectionOrTheButtonAsks() {
    start(uid = null)
    button("$space, \"requiresAccountToFollow\": true}").tap(R.id.follow_button_internal)
    val alert = dialog("login")!!
    (alert.dialog as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    idleUntil { true }
    assertEquals(AccountLoginActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)

    val button = button()
    button.setRequireAccount(true)
    assertEquals("View", (button.findViewById<View>(R.id.follow_button_internal) as android.widget.TextView).text)
    button.tap(R.id.follow_button_internal)
    val login = shadowOf(activity).nextStartedActivityForResult
    assertEquals(AccountLoginActivity::class.java.name, login.intent.component!!.className)
    server.signIn("1001")
    shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, null)
    idleUntil { server.data.follows["1001"] == listOf("flipboard/topic%2Fspace") }
    assertEquals(1, button.shown())
  }

  @Test
  fun unfollowAsksFirstAndKeepsTwoSections() {
    start()
    val followed = listOf("topic%2Fscience", "topic%2Ftechnology", "topic%2Fspace").map { section("""{"remoteid": "flipboard/$it"}""") }
    user.setSections(followed)
    server.data.follows["1001"] = followed.map { it.sectionId }.toMutableList()
    val button = button()
    assertEquals(1, button.shown())

    button.tap(R.id.following_button_internal)
    assertEquals("unfollow", UsageEvent.submitted.last().data[UsageEvent.CommonEventData.type])
    val confirm = dialog("unfollow_confirmation")!!.dialog as androidx.appcompat.app.AlertDialog
    assertNotNull(confirm.window!!.decorView.findText("Stop following Space?"))
    confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    idleUntil { server.data.follows["1001"]!!.size == 2 }
    assertEquals(0, button.shown())
    idleUntil { onScreen("Unfollowed") }

    button("""{"remoteid": "flipboard/topic%2Fscience", "title": "Science"}""").tap(R.id.following_button_internal)
    assertEquals("You need to follow at least two sections", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    assertNull(dialog("unfollow_confirmation"))
    assertEquals(2, user.sections.size)
  }

  @Test
  fun buttonsStayInStepWithFollowsAndHandOverToAHandler() {
    start()
    val header = button()
    val toolbar = button()
    Thread.sleep(300) // the buttons listen for follow events from a background thread
    header.tap(R.id.follow_button_internal)
    idleUntil { toolbar.shown() == 1 }

    var asked: Boolean? = null
    val handled = button("""{"remoteid": "flipboard/topic%2Fart", "title": "Art"}""")
    handled.setOnFollowButtonClicked { _, follow -> asked = follow }
    handled.tap(R.id.follow_button_internal)
    assertEquals(true, asked)
    assertEquals(1, handled.shown())
    assertFalse(user.sections.any { it.sectionId == "flipboard/topic%2Fart" })
  }
}
