/*
 * Wraps an ad holder as a list item with the VAST ad view type.
 */
package app.cards

import flipboard.service.AdTracker

class AdItem(adHolder: AdTracker.AdHolder) : BaseAdItem<AdTracker.AdHolder>(ItemType.Registry.ViewType.AD_VAST, adHolder)
