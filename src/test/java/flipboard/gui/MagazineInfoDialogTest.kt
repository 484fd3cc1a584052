/*
 * Tests MagazineInfoDialog, the Compose dialog about a magazine: opening profiles, the
 * notification toggle, following, editing, inviting contributors, removing a contributor and
 * leaving. open() fetches the carousel favorites as 1001 to get the magazine section, then signs
 * in as the viewing user. Weekend Reads is then seen by its owner (1001), by a contributor (1002)
 * or by a user who is neither (1003). The dialog is shown under the tag "magazine_info", which
 * teardown uses to dismiss it. Each result is checked against StandInServer's data: follows,
 * magazine notifications and the magazine's contributor list.
 */
package flipboard.gui

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import android.view.View
import app.cards.CustomFeedAction
import app.cards.findViewOf
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.Magazine
import com.flipboard.data.models.ValidSectionLink
import extras.FlipIntentExtras
import flipboard.activities.SectionActivity
import flipboard.io.SectionIo
import flipboard.service.FlipboardApp
import magazine.CreateMagazineActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import views.SectionOpener

/**
 * A fixed screen size, so the same dialog rows are composed on every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class MagazineInfoDialogTest {
  @get:Rule
  val rule = createEmptyComposeRule()
  private lateinit var server: StandInServer
  private val activity get() = server.activity
  /**
   * A getter, so each read sees the server's current record for magazine/501.
   */
  private val magazine get() = server.data.magazines.first { it.magazineTarget == "magazine/501" }

  /** Weekend Reads (owned by 1001, 1002 contributes), as the server sends it on its owner's home, shown as the section menu shows it. */
  private fun open(uid: String) {
    server = StandInServer("1001")
    // The favorites are fetched while 1001 is still signed in, so the section comes as its owner
    // gets it.
    val section = FlipboardApp.getInstance().getApiClient().api().fetchCarouselFavorites(1, 0).blockingFirst().favorites.first { it.isMagazine }
    // The viewer signs in only after the fetch, so the dialog shows this user's view of the
    // magazine.
    server.signIn(uid)
    FlipboardApp.getInstance().user.setMagazines(listOf(Magazine("flipboard/magazine%2F501", "magazine/501", "Weekend Reads")))
    MagazineInfoDialog.newInstance(section).show(activity.supportFragmentManager, "magazine_info")
    rule.waitForIdle()
  }

  /**
   * Kept so teardown can take the section screen through pause, stop and destroy, in the order its
   * lifecycle needs.
   */
  private var sectionScreen: ActivityController<SectionActivity>? = null

  @After
  fun stop() {
    // An open dialog keeps its composition, which would keep later screens' tests from idling.
    for (screen in listOfNotNull(activity, sectionScreen?.get())) {
      (screen.supportFragmentManager.findFragmentByTag("magazine_info") as? androidx.fragment.app.DialogFragment)?.dismissNow()
    }
    sectionScreen?.pause()?.stop()?.destroy()
    server.stop()
  }

  /**
   * index picks among nodes with the same text; for example 1 is the confirmation's button after
   * the first "Remove" was tapped.
   */
  private fun click(text: String, index: Int = 0) = rule.onAllNodes(hasText(text))[index].performClick().also { rule.waitForIdle() }

  /**
   * Checks the condition after each idle, for up to 5000 ms.
   */
  private fun waitFor(condition: () -> Boolean) = rule.waitUntil(5000) { rule.waitForIdle(); condition() }

  private fun shows(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

  /**
   * As contributor 1002: the dialog lists the magazine's details, a tap on a contributor opens
   * their profile, and the toggle saves notifications.
   */
  @Test
  fun showsTheMagazineOpensProfilesAndSavesNotifications() {
    open("1002")
    assertTrue(listOf("Weekend Reads", "Long stories for slow mornings", "You contribute to this magazine", "Robin Reader").all(::shows))
    click("Nova Newcomer")
    val profile = FlipIntentExtras.getSection(shadowOf(activity).nextStartedActivity)!!
    assertEquals("flipboard/user%2F1002" to "Nova Newcomer", profile.remoteId to profile.title)

    // The notification switch is the only toggleable node; the server stores it under the
    // magazine's "auth/" id.
    rule.onNode(isToggleable()).performClick()
    waitFor { server.data.magazineNotifications["1002"] == listOf("auth/flipboard/magazine%2F501") }
  }

  /**
   * Opens Space Notes the way the app opens a section, then reaches the dialog from the screen's
   * overflow menu.
   */
  @Test
  fun theOwnersMagazineScreenOpensItsInfoAsTheServerSendsIt() {
    server = StandInServer("1001")
    // The follow exists on the server before loadSections, so the loaded sections include the
    // magazine.
    server.data.follows.getOrPut("1001") { mutableListOf() } += "flipboard/magazine%2F502"
    SectionIo.loadSections().blockingFirst()
    SectionOpener.openSection(activity, ValidSectionLink("flipboard/magazine%2F502", "magazine", "magazine", "Space Notes"), false, "layout", null, null, null, null, "layout")
    // The section screen is built from the intent openSection recorded and kept for teardown.
    val screen = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(activity).nextStartedActivity).setup().also { sectionScreen = it }
    screen.get().window.decorView.findViewOf<CustomFeedAction>().overflowButton.performClick()
    (ShadowDialog.getLatestDialog().window!!.decorView.findText("Edit magazine")!!.parent as View).performClick()
    rule.waitForIdle()
    assertTrue(listOf("Space Notes", "Rockets, telescopes and the sky", "Robin Reader", "Edit magazine").all(::shows))
  }

  /**
   * Without open(): the test waits until the user's magazines have loaded, and only then does Edit
   * magazine open the editor.
   */
  @Test
  fun rightAfterSignInTheOwnersEditMagazineOpensTheEditor() {
    server = StandInServer("1001")
    val section = FlipboardApp.getInstance().getApiClient().api().fetchCarouselFavorites(1, 0).blockingFirst().favorites.first { it.isMagazine }
    MagazineInfoDialog.newInstance(section).show(activity.supportFragmentManager, "magazine_info")
    idleUntil { FlipboardApp.getInstance().user.magazines.isNotEmpty() }
    click("Edit magazine")
    assertEquals(CreateMagazineActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component?.className)
  }

  /**
   * As 1003, Follow adds the magazine to the server's follows, and Unfollow empties them and turns
   * the button back to Follow.
   */
  @Test
  fun followsAndUnfollowsFromTheTopBar() {
    open("1003")
    click("Follow")
    waitFor { server.data.follows["1003"] == listOf("flipboard/magazine%2F501") }
    click("Unfollow")
    waitFor { server.data.follows["1003"]!!.isEmpty() && shows("Follow") }
  }

  /**
   * The owner renames the magazine in CreateMagazineActivity, the dialog shows the new title once
   * the result comes back, and Invite contributors starts a share.
   */
  @Test
  fun ownerEditsTheMagazineAndInvitesContributors() {
    open("1001")
    click("Edit magazine")
    val edit = shadowOf(activity).nextStartedActivityForResult.intent
    // The editor is built from the intent the dialog started for a result.
    val editing = Robolectric.buildActivity(CreateMagazineActivity::class.java, edit).setup()
    val editor = editing.get()
    rule.onNode(hasSetTextAction() and hasText("Weekend Reads")).performTextReplacement("Weekend Longreads")
    click("Save")
    waitFor { editor.isFinishing }
    assertEquals("Weekend Longreads" to Activity.RESULT_OK, magazine.title to shadowOf(editor).resultCode)
    // The result goes back to the dialog's activity, which then shows the new title.
    shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, null)
    editing.destroy()
    waitFor { shows("Weekend Longreads") }

    click("Invite contributors")
    // The started intent wraps the share intent in EXTRA_INTENT.
    val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Join me as a contributor to Weekend Reads"))
  }

  /**
   * The owner removes 1002, whose name then leaves the list.
   */
  @Test
  fun ownerRemovesAContributorAfterConfirming() {
    open("1001")
    click("Edit")
    click("Remove")
    rule.onNodeWithText("Remove Nova Newcomer from the contributors of this magazine?").assertExists()
    // Index 1 is the confirmation's Remove button; index 0 is the row's own.
    click("Remove", 1)
    waitFor { magazine.contributors.isEmpty() && !shows("Nova Newcomer") }
  }

  @Test
  fun aRemovalTheServerRefusesIsTold() {
    open("1001")
    click("Edit")
    click("Remove")
    // another screen removed the contributor meanwhile
    magazine.contributors.clear()
    click("Remove", 1)
    waitFor { ShadowToast.getTextOfLatestToast() != null }
    assertEquals(FlipboardApp.getInstance().getString(R.string.something_wrong_error_message), ShadowToast.getTextOfLatestToast())
  }

  /**
   * The contributor list is set on the dialog's ViewModel directly, with entries whose first field
   * is null, and both names are listed.
   */
  @Test
  fun contributorsWithoutIdsAreListed() {
    open("1001")
    waitFor { shows("Nova Newcomer") }
    val dialog = activity.supportFragmentManager.findFragmentByTag("magazine_info")!!
    ViewModelProvider(dialog)[MagazineInfoViewModel::class.java].contributors.value =
      listOf(Commentary(null, "1002", "Nova Newcomer"), Commentary(null, "2001", "Ada Byron"))
    waitFor { shows("Ada Byron") && shows("Nova Newcomer") }
  }

  @Test
  fun contributorLeavesAfterConfirming() {
    open("1002")
    click("Leave")
    click("Cancel")
    assertEquals(listOf("1002"), magazine.contributors)
    click("Leave")
    click("Leave", 1)
    waitFor { magazine.contributors.isEmpty() }
  }
}
