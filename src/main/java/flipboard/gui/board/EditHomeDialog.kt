/*
 * Builds a checklist from the favorite sections, with each box tracked in a boolean array indexed
 * like the list; Done sends the unchecked ones, if any, off the main thread to be removed, after
 * one usage event with their count.
 */
package flipboard.gui.board

import androidx.appcompat.app.AlertDialog
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.io.SectionIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Log2
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Lets the user choose the sections on their home: each is checked; those unchecked on Done are
 * taken off it.
 */
class EditHomeDialog(private val activity: FlipboardActivity, private val method: UsageEvent.MethodEventData) {
  fun show() {
    val sections = SectionIo.getFavorites()
    // All start true, so Done pressed with nothing unchecked removes nothing and logs no event.
    val kept = BooleanArray(sections.size) { true }
    // The callback writes into kept by position, so kept and the titles must stay in the order of
    // sections.
    AlertDialog.Builder(activity)
      .setTitle(R.string.edit_home)
      .setMultiChoiceItems(sections.map { it.title }.toTypedArray(), kept) { _, which, checked -> kept[which] = checked }
      .setPositiveButton(R.string.done_button) { _, _ ->
        val removed = sections.filterIndexed { i, _ -> !kept[i] }
        if (removed.isNotEmpty()) {
          UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, "remove_from_home")
            .set(UsageEvent.CommonEventData.method, method.name)
            .set(UsageEvent.CommonEventData.number_items, removed.size)
            .submit()
          // Success does nothing and a failure is only logged.
          SectionIo.removeFromHome(removed).subscribeOn(Schedulers.io())
            .subscribe({}, { Log2.main.warn("Could not take sections off home: %s", it) })
        }
      }
      .setNegativeButton(R.string.cancel_button, null)
      .show()
  }
}
