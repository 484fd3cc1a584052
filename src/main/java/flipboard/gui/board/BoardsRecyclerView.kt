/*
 * Keeps one list, topics, that the adapter reads for count and rows; refreshTopics replaces it
 * whole on the main thread and then tells the adapter every row may have changed.
 */
package flipboard.gui.board

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.model.TopicInfo
import flipboard.service.FlipboardApp
import flipboard.util.Log2
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * The home carousel's create-board page: a custom board first, then the topics the server suggests.
 * A tap on one hands it to [onTopicClick].
 */
@SuppressLint("ViewConstructor")
class BoardsRecyclerView(context: Context, private val onTopicClick: (TopicInfo) -> Unit) : RecyclerView(context) {
  /** The entry for a board the user puts together from sources of their choice. */
  class CustomBoardInfo(title: String) : TopicInfo() {
    init {
      this.title = title
    }
  }

  /**
   * Made once, so the same entry heads the list after every refresh.
   */
  private val customBoard = CustomBoardInfo(context.getString(R.string.custom_board))
  private var topics: List<TopicInfo> = listOf(customBoard)

  init {
    layoutManager = LinearLayoutManager(context)
    clipToPadding = false
    // Top padding equals the title bar height; with clipToPadding off, rows scroll up under the
    // bar instead of being cut at it.
    setPadding(0, resources.getDimensionPixelSize(R.dimen.home_carousel_title_bar_height), 0, 0)
    adapter = object : Adapter<ViewHolder>() {
      override fun getItemCount() = topics.size

      override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // 16 dp; at density 2.0 that is 32 pixels a side.
        val padding = (16 * resources.displayMetrics.density).toInt()
        return object : ViewHolder(TextView(parent.context).apply {
          setPadding(padding, padding, padding, padding)
          layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        }) {}
      }

      override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val topic = topics[position]
        (holder.itemView as TextView).text = topic.title
        // Set again on every bind, so a recycled row opens the topic it now shows.
        holder.itemView.setOnClickListener { onTopicClick(topic) }
      }
    }
  }

  /** Loads the suggested topics again. */
  @SuppressLint("NotifyDataSetChanged")
  fun refreshTopics() {
    FlipboardApp.getInstance().getApiClient().api().fetchRecommendedBoards()
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({
        // On a reply without success, or on an error, the list keeps what it had, the custom entry
        // included.
        if (it.success) {
          topics = listOf(customBoard) + it.results
          adapter?.notifyDataSetChanged()
        }
      }, { Log2.main.warn("Could not load the suggested boards: %s", it) })
  }
}
