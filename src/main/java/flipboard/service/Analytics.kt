package flipboard.service

import android.os.Bundle
import flipboard.toolbox.usage.UsageEvent

/** The app's analytics: each logged event goes to the app's usage record, named by its type. */
object Analytics {
  /** Logs that the user entered what [name] names, coming from [params]' "source". */
  fun logEvent(name: String, params: Bundle) {
    UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
      .set(UsageEvent.CommonEventData.type, name)
      .set(UsageEvent.CommonEventData.nav_from, params.getString("source"))
      .submit()
  }
}
