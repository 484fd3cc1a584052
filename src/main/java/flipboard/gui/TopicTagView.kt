package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import flipboard.model.TopicInfo

/**
 * A topic's tag; its selected state shows whether the topic is picked.
 */
class TopicTagView(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
  fun setTopicText(text: String) {
    this.text = text
  }
}

class TopicTagViewHolder(view: TopicTagView) : RecyclerView.ViewHolder(view) {
  fun tagView(): TopicTagView = itemView as TopicTagView
}

/** Topics are the same when their ids are; their content when their titles are too. */
class TopicDiffCallback : DiffUtil.ItemCallback<TopicInfo>() {
  override fun areItemsTheSame(oldItem: TopicInfo, newItem: TopicInfo) = oldItem == newItem

  override fun areContentsTheSame(oldItem: TopicInfo, newItem: TopicInfo) = oldItem.title == newItem.title
}
