/*
 * Checks four small views on a FlipboardActivity from newActivity: the action dialog builder, the
 * progress bar's drawing, the validating text field and the topic selection adapter. Each test
 * drives its view as a user would, by clicking, changing focus, laying out or drawing. Then, where
 * work is posted, it lets the main looper run through idleUntil before reading what the view shows
 * or what its listeners received.
 */
package flipboard.gui

import android.graphics.Canvas
import android.graphics.Color
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import flipboard.core.R
import flipboard.model.TopicInfo
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SmallViewsTest {
  /**
   * JUnit makes a new instance of the class for each test, so each test builds its own screen
   * here.
   */
  private val activity = newActivity().get()

  @Test
  fun actionDialogDismissesBeforeItRunsTheAction() {
    // Stays null unless the primary action runs; false afterwards means the dialog was already
    // hidden when the action ran.
    var shownWhenRun: Boolean? = null
    ActionDialogBuilder.create(activity, "Stay in the loop", "Turn on notifications", swipeDismissable = false)
      .setPrimaryAction("Turn on") { shownWhenRun = ShadowDialog.getLatestDialog().isShowing }
      .setSecondaryAction(R.string.not_now_button)
      .show()
    // idleUntil idles the main looper before it checks the condition, so a condition of true runs
    // the looper once, which is enough for the dialog to show.
    idleUntil { true }
    val dialog = ShadowDialog.getLatestDialog() as SwipeDismissDialog
    assertFalse(dialog.behavior.isDraggable)
    val content = dialog.window!!.decorView
    assertTrue(content.findText("Turn on notifications")!!.isShown)
    content.findText("Turn on")!!.performClick()
    assertEquals(false, shownWhenRun)

    // Once the activity is finishing, building and showing another dialog on it leaves the latest
    // dialog unchanged, as the identity check shows.
    activity.finish()
    ActionDialogBuilder.create(activity, "Late", "Too late").show()
    assertTrue(ShadowDialog.getLatestDialog() === dialog)
  }

  @Test
  fun progressBarFillsTheShareOfItsWidth() {
    val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.completeColor, "#FF0000").build()
    val bar = FLProgressBar(activity, attrs)
    // With a width of 200, a progress of 25 fills a quarter: red from 0 to 50, then light gray
    // from 50 to 200.
    bar.layout(0, 0, 200, 10)
    bar.progress = 25f
    val canvas = Canvas()
    bar.draw(canvas)
    // Only the first two rectangles drawn on the canvas are read, each reduced to its left edge,
    // right edge and paint colour.
    val drawn = (0..1).map { shadowOf(canvas).getDrawnRect(it).run { Triple(left, right, paint.color) } }
    assertEquals(listOf(Triple(0f, 50f, Color.RED), Triple(50f, 200f, Color.LTGRAY)), drawn)
  }

  @Test
  fun textFieldShowsTheFirstFailingRuleAndItsHints() {
    val layout = TextInputLayout(activity)
    val field = FLTextInputEditText(activity, null)
    layout.addView(field)
    activity.setContentView(layout)
    fun rule(message: String, test: (String) -> Boolean) = object : InputValidator {
      override fun isValid(text: String) = test(text)
      override fun errorMessage() = message
    }
    // Validators run in the order added, and only the first failing one's message is shown.
    field.addValidator(rule("Enter a name") { it.isNotBlank() }).addValidator(rule("Too long") { it.length < 5 })
    fun check(text: String) = field.setText(text).let { field.validate(layout) to layout.error }
    // The empty text fails the first rule, "Robinson" (8 characters) passes it but fails length <
    // 5, and "Rob" passes both, which clears the layout's error to null.
    assertEquals(false to "Enter a name", check(""))
    assertEquals(false to "Too long", check("Robinson"))
    assertEquals(true to null, check("Rob"))

    field.setHintsForFocus(layout, "Name", "Your name, as others see it")
    fun focus(on: Boolean, text: String) = field.setText(text).let { field.onFocusChangeListener.onFocusChange(field, on); layout.hint }
    // Focused and empty shows "Name", unfocused with text keeps "Name", and unfocused and empty
    // sets the hint to a single space.
    assertEquals(listOf("Name", "Name", " "), listOf(focus(true, ""), focus(false, "Rob"), focus(false, "")))
  }

  @Test
  fun topicTagsToggleWithinTheLimit() {
    // changes records the selection size at each callback, and limits records each value passed to
    // limitReachedListener.
    val changes = mutableListOf<Int>()
    val limits = mutableListOf<String>()
    val adapter = TopicSelectionAdapter(object : TopicSelectionAdapter.TopicSelectionListener {
      override fun onSelectionChanged(selection: Set<TopicInfo>) {
        changes += selection.size
      }
    })
    adapter.maxSelections = 2
    adapter.limitReachedListener = { limits += it }
    adapter.setAutoSelectFirst(true)
    val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
    list.adapter = adapter
    activity.setContentView(list)
    adapter.submitList(listOf("Science", "Space", "Art").map { t -> TopicInfo().apply { remoteid = t; title = t } })
    idleUntil { list.childCount == 3 }
    fun tap(i: Int) {
      list.getChildAt(i).performClick()
    }
    fun selected() = (0 until 3).filter { list.getChildAt(it).isSelected }

    assertEquals(listOf(0), selected())
    // From {Science}, tapping Space selects it, and tapping Art at the limit of two is refused,
    // calling the limit listener once with "Science".
    listOf(1, 2).forEach(::tap)
    assertEquals(listOf("Science") to listOf(0, 1), limits to selected())
    listOf(0, 2).forEach(::tap)
    assertEquals(listOf(1, 2), selected())
    // Sizes in order: 1 from the auto-selected first row, 2 from Space, 2 again from the refused
    // tap on Art, 1 after Science is deselected, and 2 once Art is added.
    assertEquals(listOf(1, 2, 2, 1, 2), changes)

    // With a limit of 0, deselecting Space and Art still works, and selecting Science is refused
    // without another call to the limit listener.
    adapter.maxSelections = 0
    listOf(1, 2, 0).forEach(::tap)
    assertEquals(listOf<Int>() to 1, selected() to limits.size)
  }
}
