/*
 * Shows topics as selectable tag views in a RecyclerView and keeps the set of selected topics
 * across rebinds. Each bind restores a tag's selected state from the set and wires a click that
 * toggles membership, and every toggle attempt reports the whole set to the listener. When
 * `maxSelections` is set, a selection that would exceed it is refused, and `limitReachedListener`
 * gets the title of the earliest selected topic. `setAutoSelectFirst` makes the first bind of
 * position 0 select that topic once.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import flipboard.core.R
import flipboard.model.TopicInfo

class TopicSelectionAdapter(private val selectionChangedListener: TopicSelectionListener?) :
    ListAdapter<TopicInfo, TopicTagViewHolder>(
        TopicDiffCallback()
    ) {
    interface TopicSelectionListener {
        fun onSelectionChanged(selection: Set<TopicInfo>)
    }

    /**
     * `mutableSetOf` keeps insertion order, so `firstOrNull` in `toggleSelection` is the earliest
     * selected topic.
     */
    private val selectedTopics = mutableSetOf<TopicInfo>()
    var maxSelections: Int? = null
    var limitReachedListener: ((firstItemToRemove: String) -> Unit)? = null
    private var autoSelectDone = false
    private var autoSelectFirst = false

    /**
     * Returns the live set behind a read-only type, so it reflects later toggles.
     */
    fun getSelectedTopics(): Set<TopicInfo> = selectedTopics

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopicTagViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return TopicTagViewHolder(
            inflater.inflate(
                R.layout.simple_topic_tag_view,
                parent,
                false
            ) as TopicTagView
        )
    }

    override fun onBindViewHolder(holder: TopicTagViewHolder, position: Int) {
        val topic = getItem(position)
        holder.tagView().setTopicText(topic.title)
        // Restores the state on every bind, because recycled views may still show another topic's
        // state.
        holder.tagView().isSelected = selectedTopics.contains(topic)
        holder.tagView().setOnClickListener {
            toggleSelection(holder, topic)
        }

        // Runs only once per adapter, even if position 0 is rebound later.
        if (autoSelectFirst && !autoSelectDone && position == 0) {
            autoSelectDone = true
            toggleSelection(holder, topic)
        }
    }

    private fun toggleSelection(
        holder: TopicTagViewHolder,
        topic: TopicInfo
    ) {
        // The size the set would have if the topic were added. Example: with a limit of 3 and 3
        // selected, tapping an unselected tag gives 4 > 3, so it is refused; deselecting skips the
        // check because the view is selected.
        val newSelectedCount = selectedTopics.size + 1
        if (maxSelections != null && !holder.tagView().isSelected && newSelectedCount > maxSelections!!) {
            selectedTopics.firstOrNull()?.let { limitReachedListener?.invoke(it.title) }
        } else if (selectedTopics.contains(topic)) {
            selectedTopics.remove(topic)
            holder.tagView().isSelected = false
        } else {
            selectedTopics.add(topic)
            holder.tagView().isSelected = true
        }
        // Called on every branch, including a refused selection, which reports the unchanged set.
        selectionChangedListener?.onSelectionChanged(selectedTopics)
    }

    fun setAutoSelectFirst(autoSelectFirst: Boolean) {
        this.autoSelectFirst = autoSelectFirst
    }
}
