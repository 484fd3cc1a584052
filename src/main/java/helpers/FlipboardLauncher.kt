/*
 * Starts the home carousel screen, passing where the user came from and why in the extras
 * "nav_from" and "launch_reason".
 */
package helpers

import android.content.Context
import android.content.Intent
import flipboard.gui.board.HomeCarouselActivity

/** Opens the app's home screen. */
object FlipboardLauncher {
  fun launch(context: Context, navFrom: String, reason: String) {
    context.startActivity(Intent(context, HomeCarouselActivity::class.java).putExtra("nav_from", navFrom).putExtra("launch_reason", reason))
  }
}
