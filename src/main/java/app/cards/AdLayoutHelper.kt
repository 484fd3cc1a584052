package app.cards

import flipboard.activities.FlipboardActivity
import flipboard.service.AdManager

/** Lays out the ads of a page's feed, which [adManager] places. */
class AdLayoutHelper(val activity: FlipboardActivity, val adManager: AdManager)
