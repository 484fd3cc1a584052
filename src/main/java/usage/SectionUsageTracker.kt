/*
 * Records section actions as usage events in the general category. Each method builds one event,
 * sets its type, ids, method name and nav_from, and submits it at once. logSectionChange is the
 * only one that runs a request: it subscribes to the change itself and logs only after the server
 * answers or fails. Methods that take a nullable method record a null method name when none is
 * given.
 */
package usage

import flipboard.activities.FlipboardActivity
import flipboard.model.flapresponse.AddFavoritesResponse
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import io.reactivex.rxjava3.core.Observable
import toolbox.RxUtils

/** Records what the user does with sections. */
object SectionUsageTracker {
  fun onMagazineCreated(magazine: com.flipboard.data.models.Magazine, activity: FlipboardActivity, method: UsageEvent.MethodEventData?, navFrom: String) {
    // The type is fixed, and the magazine's remoteid serves as the section id.
    UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
      .set(CommonEventData.type, "create_magazine")
      .set(CommonEventData.section_id, magazine.remoteid)
      .set(CommonEventData.method, method?.name)
      .set(CommonEventData.nav_from, navFrom)
      .submit()
  }

  /** A board of [type] was made ([success] 1) or not (0). */
  fun trackBoardCreated(type: String, success: Int, navFrom: String, title: String? = null) {
    // The type is built from type, so "topic" gives create_board_topic; title goes into target_id
    // and may be null.
    UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
      .set(CommonEventData.type, "create_board_$type")
      .set(CommonEventData.success, success)
      .set(CommonEventData.target_id, title)
      .set(CommonEventData.nav_from, navFrom)
      .submit()
  }

  fun trackSectionEvent(section: Section, type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData?, navFrom: String, success: Int) {
    // The type is the enum's name, and success is recorded as given.
    UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
      .set(CommonEventData.type, type.name)
      .set(CommonEventData.section_id, section.sectionId)
      .set(CommonEventData.method, method?.name)
      .set(CommonEventData.nav_from, navFrom)
      .set(CommonEventData.success, success)
      .submit()
  }

  fun openMagazineSettings(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData?, navFrom: String) {
    UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
      .set(CommonEventData.type, "magazine_settings")
      .set(CommonEventData.section_id, section.sectionId)
      .set(CommonEventData.method, method?.name)
      .set(CommonEventData.nav_from, navFrom)
      .submit()
  }

  fun logMagazineView(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String, magazineTarget: String?) {
    // An enter action where the other methods use tap_action; magazineTarget may be null.
    UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
      .set(CommonEventData.type, "magazine_view")
      .set(CommonEventData.section_id, section.sectionId)
      .set(CommonEventData.target_id, magazineTarget)
      .set(CommonEventData.method, method.name)
      .set(CommonEventData.nav_from, navFrom)
      .submit()
  }

  /**
   * Makes the section change that [change] sends to the server and records it once the server
   * answers: its [type], the section, the [method], where it was made from and whether it worked.
   */
  fun logSectionChange(
    change: Observable<AddFavoritesResponse>,
    activity: FlipboardActivity,
    navFrom: String,
    section: Section,
    type: UsageEvent.EventDataType,
    method: UsageEvent.MethodEventData,
    targetId: String,
  ) {
    // Captures the arguments so both outcomes log the same fields; success becomes 1 or 0.
    fun log(success: Boolean) = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
      .set(CommonEventData.type, type.name)
      .set(CommonEventData.section_id, section.sectionId)
      .set(CommonEventData.method, method.name)
      .set(CommonEventData.nav_from, navFrom)
      .set(CommonEventData.target_id, targetId)
      .set(CommonEventData.success, if (success) 1 else 0)
      .submit()
    // If change is cold, this subscribe is what sends it: the request runs on an io thread and
    // logging runs on the main thread. Each value logs its own success and an error logs 0. The
    // subscription is not kept, so it cannot be cancelled here.
    RxUtils.observeOnUi(RxUtils.subscribeOnIo(change)).subscribe({ log(it.success) }, { log(false) })
  }
}
