/*
 * Drives the Compose actions bar on the item screen and the status card's "More" menu under
 * Robolectric, checking each tap against what the `stand` server records. Both tests share one
 * empty compose rule, which finds the Compose content of whatever activity a test starts. A new
 * server is made per test instance and stopped after each test. Tests move forward only through
 * waitUntil, which drains the main looper and flushes snapshot changes before each check, so taps
 * that post work or call the server can settle.
 */
package flipboard.gui.section

import android.content.ClipboardManager
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import app.ads.ActionSheet
import app.cards.PageHost
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.google.gson.JsonParser
import flipboard.activities.ItemActivity
import flipboard.gui.StandInServer
import flipboard.gui.section
import flipboard.json.JsonUtil
import flipboard.model.FeedItem
import flipboard.service.FlipboardApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The Compose parts of an item's actions: the item screen's actions bar and the status card's menu. */
@RunWith(RobolectricTestRunner::class)
class CoreActionsBarTest {
  /**
   * An empty rule launches no activity, so each test starts its own and the rule reads the Compose
   * hierarchy inside it.
   */
  @get:Rule
  val rule = createEmptyComposeRule()
  private val stand = StandInServer()

  @After
  fun stop() = stand.stop()

  /**
   * Polls for up to 10,000 ms. Each poll runs the paused main looper's queued work, then sends
   * snapshot apply notifications so state written outside composition reaches recomposition before
   * the condition is read. Without the idle, posted callbacks would never run and the wait would
   * time out.
   */
  private fun waitUntil(condition: () -> Boolean) = rule.waitUntil(10_000) {
    shadowOf(Looper.getMainLooper()).idle()
    Snapshot.sendApplyNotifications()
    condition()
  }

  /**
   * fetchSemanticsNodes gives an empty list instead of failing when nothing matches, which lets it
   * serve as a poll while the text is still absent.
   */
  private fun waitForText(text: String) = waitUntil { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

  @Test
  fun itemScreenBarShowsTheCountsAndActsAsTheToolbar() {
    val item = JsonUtil.fromJson("""{"id": "s1", "type": "post", "title": "A comet returns", "socialActivityId": "s1"}""".toByteArray(), FeedItem::class.java)
    ActivityScenario.launch<ItemActivity>(ItemActivity.createIntent(FlipboardApp.getInstance(), item, null, "test")).use { scenario ->
      waitForText("Comment 2")
      rule.onNodeWithText("Like 1").performClick()
      waitForText("Like 2")
      // The label change alone is not enough: the server's commentary for s1 must also end with
      // two "like" entries.
      waitUntil { stand.data.commentary["s1"]!!.count { it.type == "like" } == 2 }
      rule.onNodeWithText("Comment 2").performClick()
      // nextStartedActivity pops the intent Robolectric recorded for the comment tap.
      scenario.onActivity { assertEquals(ComposeBridgeActivity::class.java.name, shadowOf(it).nextStartedActivity.component?.className) }
    }
  }

  @Test
  fun statusCardShowsItsTextAndItsMenuRowsAct() {
    // Inserted at index 0 so the status card is the first item when the page opens; userid 1003 is
    // what the report, block and mute checks below look for.
    stand.data.sections.first { it.remoteid == "flipboard/topic%2Fscience" }.items.add(0, JsonParser.parseString("""{"id": "p1", "type": "status",
      "text": "Clear skies tonight", "authorDisplayName": "Robert Roe", "authorUsername": "robertroe", "userid": "1003", "service": "flipboard"}""").asJsonObject)
    val host = PageHost(stand)
    val page = host.open(section("""{"remoteid": "flipboard/topic%2Fscience", "feedType": "topic", "title": "Science"}"""))
    waitForText("Clear skies tonight")
    rule.onNodeWithText("Robert Roe").assertExists()
    // Opens the card's More menu, taps the row, then taps the confirming button if one is given,
    // e.g. menu("Block", "Block").
    fun menu(row: String, confirm: String? = null) {
      rule.onNodeWithContentDescription("More").performClick()
      rule.onNodeWithText(row).performClick()
      confirm?.let { rule.onNodeWithText(it).performClick() }
    }
    menu("Copy")
    assertEquals("Clear skies tonight", stand.activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    menu("Report")
    rule.onNodeWithText("Report this person to the moderators?").assertExists()
    // The flag is sent only after this confirmation, and carries the author's userid as fuid.
    rule.onNodeWithText("Report").performClick()
    waitUntil { stand.data.flags.any { it["fuid"] == "1003" } }
    menu("Block", "Block")
    waitUntil { stand.data.blockedUsers["1001"] == listOf("1003") }
    menu("Mute this person")
    // Mutes are stored as "user:" plus the muted userid, under the muting user's id.
    waitUntil { "user:1003" in stand.data.mutes["1001"].orEmpty() }
    menu("More")
    assertTrue(ShadowDialog.getLatestDialog() is ActionSheet)
    // Dismissed so that the next menu call opens over the card again.
    ShadowDialog.getLatestDialog().dismiss()
    menu("Hide", "Hide")
    // Hide drops p1 from the page's own feed items after its confirmation.
    waitUntil { page.getFeedItems().none { it.id == "p1" } }
    host.close()
  }
}
