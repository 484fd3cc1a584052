/*
 * Shows a persistent video ad in the card list. The factory builds the ad view with its own
 * layout, and bind hands the ad manager, the section given to bind and the AdItem's ad to that
 * view.
 */
package app.cards

import android.view.ViewGroup
import flipboard.core.R
import flipboard.gui.PersistentVideoAdView
import flipboard.service.AdManager
import flipboard.service.Section

class PersistentVideoAdHolder(private val persistentVideoAdView: PersistentVideoAdView, private val adManager: AdManager, private val section: Section) : BaseItemHolder(persistentVideoAdView) {

    override fun bind(packageItem: BaseListItem, section: Section) {
        // Any item other than an AdItem fails the cast and throws.
        persistentVideoAdView.bind(adManager, section, (packageItem as AdItem).item.ad)
    }

    companion object Factory {

        fun create(parent: ViewGroup, adManager: AdManager, section: Section): PersistentVideoAdHolder {
            return PersistentVideoAdHolder(
                    PersistentVideoAdView(parent.context, R.layout.persistent_video_ad_ngl),
                    adManager = adManager,
                    section = section)
        }
    }

}
