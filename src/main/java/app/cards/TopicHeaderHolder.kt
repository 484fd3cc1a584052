/*
 * Binds a topic feed header: it shows or hides the subsections bar, sets the title and fills in
 * the followers count. The count comes from the section's follower metric as a stream, subscribed
 * through applySchedulers and bindTo. The title and metric come from the item's parent section
 * when it is set, otherwise from the section passed to bind.
 */
package app.cards

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.ads.ActionHandler
import app.ads.TextFormatter
import subscribers.SilentObserver as ObserverAdapter
import app.rx.bindTo
import ui.bindText
import app.util.applySchedulers
import flipboard.core.R
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.section.MetricFormatter
import flipboard.service.Section
import flipboard.space.SubsectionBar
import flipboard.space.TopicSpaceSubsectionsBar

class TopicHeaderHolder(parent: ViewGroup, private val subsectionsBarState: SubsectionBar.State?, private val actionHandler: ActionHandler) :
        BaseItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.feed_header_topic, parent, false)), ActivePageRecyclerViewWrapper.ActivePageAware {

    private val titleView = itemView.findViewById<TextView>(R.id.feed_header_topic_title)
    private val followersCountView = itemView.findViewById<TextView>(R.id.feed_header_topic_followers_count)
    private val subsectionsBar = itemView.findViewById<TopicSpaceSubsectionsBar>(R.id.feed_header_topic_subsections_bar)

    override fun bind(packageItem: BaseListItem, section: Section) {
        val headerItem = packageItem as TopicHeaderItem

        val subsections = headerItem.subsections
        // A null or empty subsection list hides the bar. Otherwise the bar gets the current
        // section id, and subsection clicks go to the action handler's onClickSubsection.
        if (subsections != null && subsections.isNotEmpty()) {
            subsectionsBar.setSubsectionBarVisible(true)
            subsectionsBar.setSubsections(subsections, section.sectionId, subsectionsBarState, actionHandler::onClickSubsection)
        } else {
            subsectionsBar.setSubsectionBarVisible(false)
        }

        val sect = headerItem.parentSection ?: section
        titleView.text = sect.title?.let { TextFormatter.format(it) }
        // A missing metric value, or one the formatter returns null for, becomes an empty string.
        val followersCountString = sect.getMetric("follower").map {
            it.value?.let {
                MetricFormatter.format(itemView.context, it) ?: ""
            } ?: ""
        }
        followersCountString.applySchedulers().doOnNext { followersCountView.bindText(it) }.bindTo(itemView).subscribe(ObserverAdapter())
    }
}
