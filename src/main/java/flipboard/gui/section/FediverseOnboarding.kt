package flipboard.gui.section

import android.app.Activity
import android.app.AlertDialog
import flipboard.core.R

/**
 * Tells a user without a fediverse profile that following and replying to fediverse accounts
 * needs one, and where to turn it on.
 */
object FediverseOnboarding {
  fun show(activity: Activity) {
    AlertDialog.Builder(activity)
      .setTitle(R.string.fediverse_onboarding_title)
      .setMessage(R.string.fediverse_onboarding_message)
      .setPositiveButton(R.string.fediverse_onboarding_button, null)
      .show()
  }
}
