/*
 * Opens the Explore screen with an optional content guide group and a navigation source. On phones
 * it uses the home carousel's Explore destination, and otherwise it uses the tablet
 * table-of-contents screen.
 */
package app.ads

import android.content.Context
import android.content.Intent
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import flipboard.service.FlipboardApp

object ExploreNavigator {
    @JvmStatic
    fun openExplore(context: Context, targetContentGuideGroupId: String?, navFrom: String) {
        val intent = if (FlipboardApp.getInstance().isPhone()) {
            HomeCarouselActivity.createIntent(context, navFrom, HomeCarouselActivity.Destination.Explore(targetContentGuideGroupId))
        } else {
            // Only the tablet intent clears the activities above an existing instance in the task.
            TabletTocActivity.createIntent(context, navFrom, TabletTocActivity.LaunchAction.OPEN_EXPLORE, targetContentGuideGroupId).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
        }
        context.startActivity(intent)
    }
}
