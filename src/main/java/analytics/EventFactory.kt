package analytics

import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Builds the usage events of actions on items. */
object EventFactory {
  /** An event of [action] on [item] in [section]; [service] is the service the item came from, if any. */
  fun createUsageEvent(
    category: UsageEvent.EventCategory,
    action: UsageEvent.EventAction,
    section: Section,
    item: FeedItem,
    service: String?,
  ): UsageEvent = UsageEvent.create(action, category)
    .set(UsageEvent.CommonEventData.section_id, section.sectionId)
    .set(UsageEvent.CommonEventData.item_id, item.id)
    .set(UsageEvent.CommonEventData.item_type, item.type)
    .set(UsageEvent.CommonEventData.service, service)
}
