/*
 * Records sign-in prompts as general usage events. Showing a prompt logs an enter event, and
 * accepting it logs an exit event with accept 1.
 */
package usage

import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData

/** Records the prompts that ask the user to sign in, and their answers. */
object LoginUsageTracker {
  fun onPromptShown(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) = log(UsageEvent.EventAction.enter, type, method, null)

  fun onPromptAccepted(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) = log(UsageEvent.EventAction.exit, type, method, 1)

  /**
   * Records type and method by their enum names and submits at once; accept stays null for a shown
   * prompt.
   */
  private fun log(action: UsageEvent.EventAction, type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData, accept: Int?) {
    UsageEvent.create(action, UsageEvent.EventCategory.general)
      .set(CommonEventData.type, type.name)
      .set(CommonEventData.method, method.name)
      .set(CommonEventData.accept, accept)
      .submit()
  }
}
