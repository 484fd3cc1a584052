package flipboard.gui.board

import androidx.annotation.StringRes
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.ActionDialogBuilder
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Offers to make a section the user's own by putting it on their home.
 */
object PersonalizeSheet {
  /** [onResult] hears whether the user took the offer ([positive]) or not ([negative]). */
  fun show(
    activity: FlipboardActivity,
    section: Section,
    method: UsageEvent.MethodEventData,
    navFrom: String,
    @StringRes positive: Int = R.string.add_to_home_button,
    @StringRes negative: Int = R.string.not_now_button,
    onResult: (addToHome: Boolean) -> Unit,
  ) {
    val title = section.title ?: ""
    ActionDialogBuilder.create(
      activity,
      activity.getString(R.string.personalize_sheet_title, title),
      activity.getString(R.string.personalize_sheet_message, title),
    )
      .setPrimaryAction(positive) { onResult(true) }
      .setSecondaryAction(negative) { onResult(false) }
      .show()
  }
}
