package usage

import flipboard.toolbox.usage.UsageEvent

/** Builders of the app's usage events. */
object UsageEvents {
  /** An event of [action] in [category], coming from [navFrom]. */
  fun create(action: UsageEvent.EventAction?, category: UsageEvent.EventCategory?, navFrom: String): UsageEvent =
    UsageEvent.create(action, category).set(UsageEvent.CommonEventData.nav_from, navFrom)
}
