/*
 * Inflates the today-tab header. On each bind it sets the title to a greeting built from the
 * view's context and the description from the section header item.
 */
package app.cards

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.ads.AttributionTextBuilder
import ui.bindText
import flipboard.core.R
import flipboard.service.Section

class TodayTabHeaderHolder(parent: ViewGroup, ) :
        BaseItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.feed_header_today_tab, parent, false)) {

    private val titleView = itemView.findViewById<TextView>(R.id.feed_header_today_tab_title)
    private val descriptionView = itemView.findViewById<TextView>(R.id.feed_header_today_tab_description)
    private lateinit var sectionHeaderItem: SectionHeaderItem

    override fun bind(packageItem: BaseListItem, section: Section) {
        // The item must be a SectionHeaderItem; any other type fails the cast.
        sectionHeaderItem = packageItem as SectionHeaderItem
        val context = itemView.context


        titleView.text = AttributionTextBuilder.buildGreeting(context)

        descriptionView.bindText(sectionHeaderItem.description)
    }
}
