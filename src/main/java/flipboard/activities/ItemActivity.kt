package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import extras.FlipIntentExtras
import flipboard.core.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The item screen: the item's title, text and link under the toolbar, whose menu holds the social
 * actions on the item.
 */
class ItemActivity : FlipboardActivity() {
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
