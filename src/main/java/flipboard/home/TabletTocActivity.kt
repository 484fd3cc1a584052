package flipboard.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.HomeCarouselActivity

/**
 * The home screen on tablets: the table of contents of the user's sections. Asked to open explore,
 * it hands on to the home carousel's explore page.
 */
class TabletTocActivity : FlipboardActivity() {

  enum class LaunchAction { OPEN_EXPLORE }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (intent.getStringExtra("launch_action") == LaunchAction.OPEN_EXPLORE.name) {
      val explore = HomeCarouselActivity.Destination.Explore(intent.getStringExtra("content_guide_group_id"))
      startActivity(HomeCarouselActivity.createIntent(this, intent.getStringExtra("nav_from") ?: "toc", explore))
      finish()
    }
  }

  companion object {
    fun createIntent(context: Context, navFrom: String, action: LaunchAction, contentGuideGroupId: String?): Intent =
      Intent(context, TabletTocActivity::class.java)
        .putExtra("nav_from", navFrom)
        .putExtra("launch_action", action.name)
        .putExtra("content_guide_group_id", contentGuideGroupId)
  }
}
