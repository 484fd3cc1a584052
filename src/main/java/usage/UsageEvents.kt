package usage

import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Builders of the app's usage events. */
object UsageEvents {
  /** An event of [action] in [category], coming from [navFrom]. */
  fun create(action: UsageEvent.EventAction?, category: UsageEvent.EventCategory?, navFrom: String): UsageEvent =
    UsageEvent.create(action, category).set(UsageEvent.CommonEventData.nav_from, navFrom)

  /** An event of the action [type] on [section] (and its [item], if any). */
  fun createSectionEvent(section: Section, item: FeedItem?, type: String): UsageEvent =
    UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.section)
      .set(UsageEvent.CommonEventData.section_id, section.sectionId)
      .set(UsageEvent.CommonEventData.type, type)
      .set(UsageEvent.CommonEventData.item_id, item?.id)

  /** Records that [ad] (wanted at [position]) was placed at [index] of [section]'s feed, [drift] items off. */
  fun trackAdPlacement(section: Section, index: Int, position: Int, drift: Int, ad: Ad) =
    UsageEvent.create(UsageEvent.EventAction.ad_placed, UsageEvent.EventCategory.section)
      .set(UsageEvent.CommonEventData.section_id, section.sectionId)
      .set(UsageEvent.CommonEventData.page_num, index)
      .set(UsageEvent.CommonEventData.target_id, position)
      .set(UsageEvent.CommonEventData.number_items, drift)
      .set(UsageEvent.CommonEventData.type, ad.ad_type)
      .submit()
}
