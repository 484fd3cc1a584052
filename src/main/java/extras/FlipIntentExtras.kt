/*
 * Section and FeedItem travel as JSON strings under fixed keys, and each getter parses the string
 * back into a new object. A missing extra, or a null section that was put, reads back as null.
 */
package extras

import android.content.Intent
import flipboard.json.JsonUtil
import flipboard.model.FeedItem
import flipboard.service.Section

/** The extras of the flip screen's intents: the section flipped from, the item reflipped, navFrom. */
object FlipIntentExtras {
  private const val SECTION = "flip_section"
  private const val REFLIP_ITEM = "flip_reflip_item"
  private const val NAV_FROM = "nav_from"

  fun putSection(intent: Intent, section: Section?) {
    intent.putExtra(SECTION, section?.let(JsonUtil::toJson))
  }

  /**
   * getStringExtra gives null for an absent key, so parsing is skipped and null is returned.
   */
  fun getSection(intent: Intent): Section? = intent.getStringExtra(SECTION)?.let { JsonUtil.fromJson(it.toByteArray(), Section::class.java) }

  fun putReflipItem(intent: Intent, item: FeedItem) {
    intent.putExtra(REFLIP_ITEM, JsonUtil.toJson(item))
  }

  fun getReflipItem(intent: Intent): FeedItem? = intent.getStringExtra(REFLIP_ITEM)?.let { JsonUtil.fromJson(it.toByteArray(), FeedItem::class.java) }

  fun putNavFrom(intent: Intent, navFrom: String) {
    intent.putExtra(NAV_FROM, navFrom)
  }

  fun getNavFrom(intent: Intent): String? = intent.getStringExtra(NAV_FROM)
}
