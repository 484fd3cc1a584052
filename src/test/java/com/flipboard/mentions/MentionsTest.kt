/*
 * Tests the mentions text fields and MentionsViewModel against the stub ApiServer. Two tests host
 * TextFieldWithMentions in the compose rule's activity, as the comment sheet and the flip screen
 * use it, and two drive the view model directly. The view model keeps the field's TextFieldValue
 * in textFieldValueState and the picked mentions in mentionsStringState, and publishes search
 * results through the suggestions flow, read either by collectAsState or by suggestionsNow.
 * Searches go to the server, so waitFor idles the main looper in a loop until the expected
 * suggestions arrive.
 */
package com.flipboard.mentions

import android.content.ComponentName
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.material.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.test.core.app.ApplicationProvider
import apiserver.ApiServer
import com.flipboard.data.models.Mention
import com.flipboard.mentions.state.MentionsState
import flipboard.model.UserInfo
import flipboard.service.FlipboardApp
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import mention.MentionDataSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MentionsTest {
  /**
   * Not a rule by itself: it runs inside the chain below, so the activity is registered before the
   * compose rule launches it.
   */
  val compose = createComposeRule()

  /**
   * The compose rule's host activity, known to the package manager as a library manifest would
   * declare it.
   */
  @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
    object : Statement() {
      override fun evaluate() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The compose rule launches ComponentActivity, which the package manager must be able to
        // resolve; adding it does nothing if it is already present.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        base.evaluate()
      }
    }
  }.around(compose)

  private lateinit var server: ApiServer
  /**
   * Used to find mention spans by their colour.
   */
  private val brandRed = Color(0xFFE12828)

  @Before
  fun startServer() {
    server = ApiServer(File("stubs/apiserver/sample-data.json")).start()
    FlipboardApp.getInstance().getPreferences().edit().putString(FlipboardApp.SERVER_URL, server.url).commit()
    FlipboardApp.getInstance().setSignedIn(UserInfo().apply { uid = "1001"; username = "reader"; name = "Robin Reader" })
  }

  @After
  fun stopServer() = server.stop()

  /**
   * first() blocks until the flow's current list is available.
   */
  private fun MentionsViewModel.suggestionsNow() = runBlocking { suggestions.first() }

  /** Lets the main looper run until [done], while the search goes to the server. */
  private fun waitFor(done: () -> Boolean) {
    // A ten-second deadline; the final assert makes a timeout fail with "timed out".
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    assertTrue("timed out", done())
  }

  /** The field's text with the cursor at [cursor] (at the end by default). */
  private fun typed(text: String, cursor: Int = text.length) = TextFieldValue(text, TextRange(cursor))

  /** The comment field as the comment sheet hosts it: type "@rob", pick a suggestion, the mention is marked; at its limit the field still takes text. */
  @Test
  fun commentFieldSuggestsAccountsAndMarksThePickedMention() {
    val vm = MentionsViewModel(MentionsRepository())
    // Held in state, so changing it recomposes the field.
    var limitReached by mutableStateOf(false)
    compose.setContent {
      TextFieldWithMentions(
        mentionsState = remember { MentionsState(vm.mentionsStringState) },
        value = vm.textFieldValueState.value,
        onValueChanged = { vm.onMentionInputTextUpdated(it) },
        maxLines = 100,
        isLimitReached = limitReached,
        placeholder = "Type your reply",
        singleLine = false,
      )
      val suggestions by vm.suggestions.collectAsState(emptyList())
      // Suggestions are rendered as clickable texts so the test can pick one.
      suggestions.forEach { Text(it.displayName, Modifier.clickable { vm.insertMention(it) }) }
    }
    compose.onNodeWithText("Type your reply").assertExists()

    compose.onNode(hasSetTextAction()).performTextInput("hi @rob")
    // "@rob" matches two server accounts, Robin Reader and Robert Roe.
    waitFor { vm.suggestionsNow().size == 2 }
    compose.onNodeWithText("Robin Reader").assertExists()
    compose.onNodeWithText("Robert Roe").performClick()

    val field = compose.onNode(hasSetTextAction())
    // Picking replaces "@rob" with "@robertroe" plus a trailing space.
    field.assertTextEquals("hi @robertroe ")
    val shown = field.fetchSemanticsNode().config[SemanticsProperties.EditableText]
    // Only the mention carries the brandRed span style.
    assertEquals(listOf("@robertroe"), shown.spanStyles.filter { it.item.color == brandRed }.map { shown.text.substring(it.start, it.end) })
    // Picking a suggestion clears the list.
    assertTrue(vm.suggestionsNow().isEmpty())

    // the limit bounds the field's lines, not its text
    limitReached = true
    field.performTextInput("!")
    field.assertTextEquals("hi @robertroe !")
  }

  /** The caption field as the flip screen hosts it: its hint shows, and it takes at most maxLength characters. */
  @Test
  fun captionFieldShowsItsHintAndKeepsItsLength() {
    val vm = MentionsViewModel(MentionsRepository())
    compose.setContent {
      val source: MentionDataSource = remember { MentionsState(vm.mentionsStringState) }
      TextFieldWithMentions(
        mentionDataSource = source,
        value = vm.textFieldValueState.value,
        hint = "Add a caption",
        textStyle = typography.TextStyles.Body.regular,
        onValueChange = { vm.onMentionInputTextUpdated(it) },
        maxLength = 20,
        singleLine = false,
      )
    }
    compose.onNodeWithText("Add a caption").assertExists()
    val field = compose.onNode(hasSetTextAction())
    field.performTextInput("a caption of twenty")
    field.performTextInput(" and more")
    // "a caption of twenty" is 19 characters. Adding the 9 characters of " and more" would make
    // 28, over the limit of 20, and the whole edit is refused rather than cut down to 20.
    field.assertTextEquals("a caption of twenty")
  }

  /** Suggestions are the caller's matching mentions first, then the server's, one per username. */
  @Test
  fun searchSuggestsGivenAndServerAccountsOncePerUsername() {
    val vm = MentionsViewModel(MentionsRepository())
    val fromThread = Mention("reader", "Robin (in this thread)", null, "https://example.com/reader")
    val unrelated = Mention("zed", "Zed", null, "https://example.com/zed")
    // The service passed here chooses which accounts are searched: "flipboard" here, "activity"
    // for the fediverse below.
    vm.initialize("flipboard")
    vm.onMentionInputTextUpdated(typed("@ROB"), listOf(unrelated, fromThread))
    waitFor { vm.suggestionsNow().size == 2 }
    // The match ignores case and the caller's mention that matches comes first. "zed" does not
    // match, and the server's own Robin Reader, whose username "reader" is already taken by
    // fromThread, is dropped, leaving two.
    assertEquals(listOf(fromThread.displayName, "Robert Roe"), vm.suggestionsNow().map { it.displayName })

    // A trailing space ends the query, so suggestions empty.
    vm.onMentionInputTextUpdated(typed("@ROB "))
    waitFor { vm.suggestionsNow().isEmpty() }

    vm.initialize("activity")
    vm.onMentionInputTextUpdated(typed("@ada"))
    waitFor { vm.suggestionsNow().isNotEmpty() }
    // A fediverse result carries its full handle, service and profile URL.
    assertEquals(listOf(Mention("ada@social.example", "Ada Byron", "activity", "https://social.example/@ada")), vm.suggestionsNow())

    // a search that the next edit overtakes never shows its results
    vm.initialize("flipboard")
    vm.onMentionInputTextUpdated(typed("@rob"))
    vm.onMentionInputTextUpdated(typed("@rob "))
    // Fifty polls of 20 ms give the overtaken search about a second in which it must show nothing.
    repeat(50) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(20)
      assertTrue(vm.suggestionsNow().isEmpty())
    }
  }

  /** Mentions stay whole: an edit inside one is refused and the cursor moves past it; removing one takes its text. */
  @Test
  fun editsKeepMentionsWholeAndEveryChangeReachesTheStatesReaders() {
    val vm = MentionsViewModel(MentionsRepository())
    val ada = Mention("ada", "Ada", null, "https://example.com/ada")
    var notified = 0
    // Counts the snapshot applies that include mentionsStringState.
    val observer = Snapshot.registerApplyObserver { changed, _ -> if (vm.mentionsStringState in changed) notified++ }

    vm.onMentionInputTextUpdated(typed("hi @a"))
    vm.insertMention(ada)
    // "@a" becomes "@ada " and the cursor goes to the end, at 8.
    assertEquals(typed("hi @ada "), vm.textFieldValueState.value)
    // Writes made outside a composition reach apply observers only after this flush.
    Snapshot.sendApplyNotifications()
    assertTrue("readers of the mentions are told of the change", notified > 0)

    vm.onMentionInputTextUpdated(typed("hi @aXda ", 6))
    // "@ada" spans 3 to 7; typing X at 6 falls inside it, so the edit is undone and the cursor is
    // placed at 7, just after the mention.
    assertEquals(typed("hi @ada ", 7), vm.textFieldValueState.value)
    vm.onMentionInputTextUpdated(typed("hi @ada ", 5))
    assertEquals("a cursor inside a mention moves past it", TextRange(7), vm.textFieldValueState.value.selection)

    // The text moves the mention along; it is still tracked, as removeMention below shows.
    vm.onMentionInputTextUpdated(typed("oh hi @ada "))
    vm.appendAtSymbol()
    assertTrue(vm.mentionsStringState.value.isSearching)
    vm.removeMention(ada)
    // "oh hi @ada " plus the appended "@" loses "@ada ", leaving "oh hi @".
    assertEquals(typed("oh hi @"), vm.textFieldValueState.value)
    assertFalse(vm.mentionsStringState.value.spans.any())

    vm.clear()
    // clear also empties the mentions state's text.
    assertEquals("", vm.mentionsStringState.value.text)
    observer.dispose()
  }
}
