package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import extras.FlipIntentExtras
import flipboard.core.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.CoreAction
import flipboard.gui.section.CoreActionsBar
import flipboard.model.FeedItem
import flipboard.service.FlipboardApp
import flipboard.service.Section
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * The item screen: the item's title, text and link under the toolbar, whose menu holds the social
 * actions on the item, and the action bar with the item's like, comment, flip and share and their
 * counts.
 */
class ItemActivity : FlipboardActivity() {
  private lateinit var item: FeedItem
  private lateinit var actions: CoreActionsBar

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val item = FlipIntentExtras.getReflipItem(intent) ?: return finish()
    val navFrom = FlipIntentExtras.getNavFrom(intent) ?: "item"
    // Without the section it was opened from, the item stands in its own.
    val section = FlipIntentExtras.getSection(intent) ?: Section(item.id, "item", item.title, item.service)
    setContentView(R.layout.activity_item)
    findViewById<TextView>(R.id.item_title).text = item.title
    findViewById<TextView>(R.id.item_text).text = item.plainText ?: item.strippedExcerptText
    findViewById<TextView>(R.id.item_link).text = item.sourceURL
    val toolbar = findViewById<FLToolbar>(R.id.item_toolbar)
    toolbar.setTitle(section.title)
    toolbar.setSection(section, navFrom)
    toolbar.setupMenu(section, item, true, item, navFrom, true)
    this.item = item
    actions = findViewById(R.id.item_actions)
    // The bar's actions are the toolbar's: a tap runs the toolbar's menu item of the same action.
    actions.onCoreActionClick = { action, _, _ ->
      val id = when (action) {
        CoreAction.Like -> R.id.menu_like
        CoreAction.Comment -> R.id.menu_comment
        CoreAction.Flip -> R.id.menu_flip
        CoreAction.Share -> R.id.menu_share_system
      }
      toolbar.menu.performIdentifierAction(id, 0)
    }
    actions.coreActionStates.active[CoreAction.Like] = item.isLiked
    item.addObserver {
      actions.coreActionStates.active[CoreAction.Like] = it.isLiked
      actions.coreActionStates.counts[CoreAction.Like] = ((actions.coreActionStates.counts[CoreAction.Like] ?: 0) + if (it.isLiked) 1 else -1).coerceAtLeast(0)
    }
  }

  /** The counts as the server has them, again when the user comes back from the comments or a flip. */
  override fun onResume() {
    super.onResume()
    if (!::item.isInitialized) return
    FlipboardApp.getInstance().getApiClient().api().fetchCommentary(listOf(item.id), true)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({ result ->
        val commentary = result.items?.firstOrNull()?.commentary.orEmpty()
        for ((action, type) in listOf(CoreAction.Like to "like", CoreAction.Comment to "comment", CoreAction.Flip to "share")) {
          actions.coreActionStates.counts[action] = commentary.count { it.type == type }
        }
      }, {})
  }

  companion object {
    fun createIntent(context: Context, item: FeedItem, section: Section?, navFrom: String): Intent =
      Intent(context, ItemActivity::class.java).also {
        FlipIntentExtras.putReflipItem(it, item)
        FlipIntentExtras.putSection(it, section)
        FlipIntentExtras.putNavFrom(it, navFrom)
      }
  }
}
