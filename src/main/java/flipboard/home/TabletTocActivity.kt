package flipboard.home

import android.content.Context
import android.content.Intent
import flipboard.activities.FlipboardActivity

/**
 * The home screen on tablets: the table of contents of the user's sections.
 */
class TabletTocActivity : FlipboardActivity() {

  enum class LaunchAction { OPEN_EXPLORE }

  companion object {
    fun createIntent(context: Context, navFrom: String, action: LaunchAction, contentGuideGroupId: String?): Intent =
      Intent(context, TabletTocActivity::class.java)
        .putExtra("nav_from", navFrom)
        .putExtra("launch_action", action.name)
        .putExtra("content_guide_group_id", contentGuideGroupId)
  }
}
