package flipboard.gui

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.flipboard.data.models.Magazine
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardApp
import magazine.CreateMagazineActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class MagazineInfoDialogTest {
  @get:Rule
  val rule = createEmptyComposeRule()
  private lateinit var server: StandInServer
  private lateinit var screen: ActivityController<FlipboardActivity>
  private val activity get() = screen.get()
  private val magazine get() = server.data.magazines.first { it.magazineTarget == "magazine/501" }

  /** Weekend Reads (owned by 1001, 1002 contributes), shown as the section menu shows it. */
  private fun open(uid: String) {
    server = StandInServer(uid)
    FlipboardApp.getInstance().user.setMagazines(listOf(Magazine("flipboard/magazine%2F501", "magazine/501", "Weekend Reads")))
    screen = newActivity()
    val link = """{"remoteid": "flipboard/user%2F1002", "title": "Nova Newcomer", "feedType": "profile"}"""
    MagazineInfoDialog.newInstance(section("""{"remoteid": "flipboard/magazine%2F501", "feedType": "magazine",
      "title": "Weekend Reads", "authorUserId": "1001", "sectionInfo": {"description": "Long stories for slow mornings"},
      "meta": {"magazineTarget": "magazine/501", "authorDisplayName": "Robin Reader",
        "profileSectionLink": {"remoteid": "flipboard/user%2F1001", "title": "Robin Reader", "feedType": "profile"}},
      "magazineContributors": [{"id": "c2", "userid": "1002", "authorDisplayName": "Nova Newcomer", "sectionLinks": [$link]}]}"""))
      .show(activity.supportFragmentManager, "magazine_info")
    rule.waitForIdle()
  }

  @After
  fun stop() {
    screen.destroy()
    server.stop()
  }

  private fun click(text: String) = rule.onNodeWithText(text).performClick().also { rule.waitForIdle() }

  private fun waitFor(condition: () -> Boolean) = rule.waitUntil(5000, condition)

  @Test
  fun showsTheMagazineOpensProfilesAndSavesNotifications() {
    open("1002")
    listOf("Weekend Reads", "Long stories for slow mornings", "You contribute to this magazine", "Robin Reader", "Nova Newcomer").forEach {
      rule.onNodeWithText(it).assertExists()
    }
    click("Nova Newcomer")
    val opened = shadowOf(activity).nextStartedActivity
    assertEquals(HomeCarouselActivity.Destination.SectionPage("flipboard/user%2F1002"), opened.getSerializableExtra("destination"))

    click("Notifications about Weekend Reads")
    rule.onNode(androidx.compose.ui.test.isToggleable()).performClick()
    waitFor { server.data.magazineNotifications["1002"] == listOf("auth/flipboard/magazine%2F501") }
  }

  @Test
  fun followsAndUnfollowsFromTheTopBar() {
    open("1003")
    click("Follow")
    waitFor { server.data.follows["1003"] == listOf("flipboard/magazine%2F501") }
    click("Unfollow")
    waitFor { server.data.follows["1003"]!!.isEmpty() }
    rule.onNodeWithText("Follow").assertExists()
  }

  @Test
  fun ownerEditsTheMagazineAndInvitesContributors() {
    open("1001")
    click("Edit magazine")
    val edit = shadowOf(activity).nextStartedActivityForResult
    assertEquals("magazine/501", edit.intent.getStringExtra("magazine_target"))
    assertEquals(CreateMagazineActivity::class.java.name, edit.intent.component!!.className)
    magazine.title = "Weekend Longreads"
    shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, null)
    waitFor { rule.onAllNodes(androidx.compose.ui.test.hasText("Weekend Longreads")).fetchSemanticsNodes().isNotEmpty() }

    click("Invite contributors")
    val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Join me as a contributor to Weekend Reads"))
  }

  @Test
  fun ownerRemovesAContributorAfterConfirming() {
    open("1001")
    click("Edit")
    click("Remove")
    rule.onNodeWithText("Remove Nova Newcomer from the contributors of this magazine?").assertExists()
    rule.onAllNodes(androidx.compose.ui.test.hasText("Remove"))[1].performClick()
    waitFor { magazine.contributors.isEmpty() }
    waitFor { rule.onAllNodes(androidx.compose.ui.test.hasText("Nova Newcomer")).fetchSemanticsNodes().isEmpty() }
  }

  @Test
  fun contributorLeavesAfterConfirming() {
    open("1002")
    click("Leave")
    click("Cancel")
    assertEquals(listOf("1002"), magazine.contributors)
    click("Leave")
    rule.onAllNodes(androidx.compose.ui.test.hasText("Leave"))[1].performClick()
    waitFor { magazine.contributors.isEmpty() }
    assertFalse(magazine.contributors.contains("1002"))
  }
}
