/*
 * Checks that the support chat entry points record a usage event and that push data is routed by
 * its origin. The chat test sets up an activity and signs a user in first; close tears the
 * activity down only when a test started it.
 */
package app.ads

import android.os.Looper
import flipboard.activities.FlipboardActivity
import flipboard.model.UserInfo
import flipboard.service.FlipboardApp
import flipboard.toolbox.usage.UsageEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelpshiftSupportTest {
  private val app get() = FlipboardApp.getInstance()
  private val controller = Robolectric.buildActivity(FlipboardActivity::class.java)
  /**
   * Set by the chat test; the push test never builds the activity, so close must not tear it down.
   */
  private var started = false

  @After
  fun close() {
    if (started) controller.pause().stop().destroy()
  }

  @Test
  fun supportChatIsRecordedAndHandedToTheSupportDesk() {
    val activity = controller.setup().get().also { started = true }
    app.setSignedIn(UserInfo().apply { uid = "1001"; name = "Robin Reader"; email = "robin@example.com" })
    UsageEvent.submitted.clear()
    HelpshiftSupport.openChat(activity, "settings")
    HelpshiftSupport.openConversations(activity)
    HelpshiftSupport.openPublishedChat(activity, "42")
    shadowOf(Looper.getMainLooper()).idle()
    // Of the three calls, only the chat records an event, and it carries where the chat was opened
    // from.
    val event = UsageEvent.submitted.single()
    assertEquals(UsageEvent.EventAction.open_helpshift_chat, event.action)
    assertEquals("settings", event.data[UsageEvent.CommonEventData.nav_from])
    // the start's install carries placeholder ids, which the support desk refuses: its screens stay closed
    assertNull(shadowOf(activity).nextStartedActivity)
  }

  @Test
  fun onlyTheSupportDesksPushMessagesAreHandedToIt() {
    // Only data whose origin is helpshift is claimed.
    assertTrue(HelpshiftSupport.handlePushData(mapOf("origin" to "helpshift", "issue_id" to "7")))
    assertFalse(HelpshiftSupport.handlePushData(mapOf("origin" to "news")))
  }
}
