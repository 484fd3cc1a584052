package app.ads

import android.content.Context
import flipboard.core.R
import flipboard.json.JsonUtil
import flipboard.model.UserCommsItem
import flipboard.model.UserCommsResponse
import flipboard.service.FlipboardApp

/**
 * The in-app messages kept on the device: those that ship with the app (res/raw/user_comms.json),
 * and the pages of full-screen messages that the user has seen.
 */
object UserCommsStore {
  fun load(context: Context): Map<String, UserCommsItem> =
    context.resources.openRawResource(R.raw.user_comms).use { JsonUtil.fromJson(it.readBytes(), UserCommsResponse::class.java) }
      .results.associateBy { it.id }

  /** The numbers (from 0) of the pages of the full-screen message [userCommId] that have been seen. */
  fun getPageNums(userCommId: String): ArrayList<Int> =
    ArrayList(preferences().getStringSet(key(userCommId), emptySet())!!.map { it.toInt() }.sorted())

  fun addPageNum(userCommId: String, pageNum: Int) {
    val seen = getPageNums(userCommId).map { it.toString() }.toSet() + pageNum.toString()
    preferences().edit().putStringSet(key(userCommId), seen).apply()
  }

  private fun preferences() = FlipboardApp.getInstance().getPreferences()

  private fun key(userCommId: String) = "user_comm_pages_seen_$userCommId"
}
