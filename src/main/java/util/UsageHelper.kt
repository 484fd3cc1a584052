/*
 * Records navigation between screens as usage events.
 */
package util

import android.content.Context
import flipboard.toolbox.usage.UsageEvent

object UsageHelper {
  /** Records that the user went from [navFrom] to [target]. */
  fun submitNavigationEvent(ctx: Context, navFrom: String, target: String) {
    // A general tap_action of type navigation, with the destination as target_id; submitted at
    // once.
    UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
      .set(UsageEvent.CommonEventData.type, "navigation")
      .set(UsageEvent.CommonEventData.nav_from, navFrom)
      .set(UsageEvent.CommonEventData.target_id, target)
      .submit()
  }
}
