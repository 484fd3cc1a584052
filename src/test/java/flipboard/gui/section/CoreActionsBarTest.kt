package flipboard.gui.section

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import flipboard.activities.ItemActivity
import flipboard.gui.section.item.StatusItemLambdas
import flipboard.json.JsonUtil
import flipboard.model.FeedItem
import flipboard.service.FlipboardApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Compose parts of an item's actions: the core actions bar and the status item texts. */
@RunWith(RobolectricTestRunner::class)
class CoreActionsBarTest {
  @get:Rule
  val rule = createEmptyComposeRule()
  private lateinit var scenario: ActivityScenario<ItemActivity>

  @Before
  fun launch() {
    val item = JsonUtil.fromJson("""{"id": "s1", "type": "post", "title": "A comet returns"}""".toByteArray(), FeedItem::class.java)
    scenario = ActivityScenario.launch(ItemActivity.createIntent(FlipboardApp.getInstance(), item, null, "test"))
  }

  @After
  fun close() = scenario.close()

  @Test
  fun actionsBarReportsTheTappedActionWithItsState() {
    val clicks = mutableListOf<Triple<CoreAction, Boolean, Boolean>>()
    scenario.onActivity { activity ->
      activity.setContentView(CoreActionsBar(activity).apply {
        coreActionStates.active[CoreAction.Like] = true
        coreActionStates.counts[CoreAction.Comment] = 4
        onCoreActionClick = { action, active, longPress -> clicks += Triple(action, active, longPress) }
      })
    }
    rule.onNodeWithText("Like").performClick()
    rule.onNodeWithText("Comment 4").performClick()
    assertEquals(listOf(Triple(CoreAction.Like, true, false), Triple(CoreAction.Comment, false, false)), clicks)
  }

  @Test
  fun statusItemTextsShowTheirStrings() {
    scenario.onActivity { activity ->
      activity.setContentView(ComposeView(activity).apply {
        setContent {
          Column {
            Row { StatusItemLambdas.copyButtonItem(this) }
            StatusItemLambdas.areYouSureMessage()
          }
        }
      })
    }
    rule.onNodeWithText("Copy").assertExists()
    rule.onNodeWithText("Are you sure?").assertExists()
  }
}
