package usage

import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData

/** Records what the user does with sections. */
object SectionUsageTracker {
  fun openMagazineSettings(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData?, navFrom: String) {
    UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
      .set(CommonEventData.type, "magazine_settings")
      .set(CommonEventData.section_id, section.sectionId)
      .set(CommonEventData.method, method?.name)
      .set(CommonEventData.nav_from, navFrom)
      .submit()
  }

  fun logMagazineView(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String, magazineTarget: String?) {
    UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
      .set(CommonEventData.type, "magazine_view")
      .set(CommonEventData.section_id, section.sectionId)
      .set(CommonEventData.target_id, magazineTarget)
      .set(CommonEventData.method, method.name)
      .set(CommonEventData.nav_from, navFrom)
      .submit()
  }
}
