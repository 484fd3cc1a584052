/*
 * Carries an optional parent section and subsection links for the topic feed header.
 */
package app.cards

import com.flipboard.data.models.ValidSectionLink
import flipboard.service.Section

class TopicHeaderItem(val parentSection: Section?, val subsections: List<ValidSectionLink>?)
    : BaseListItem(ItemType.Registry.ViewType.FEED_HEADER_TOPIC, false, false, false, null), CardItemMarker
