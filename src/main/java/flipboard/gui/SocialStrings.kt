package flipboard.gui

import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.ConfigService

/** The names of social actions as a service calls them. */
object SocialStrings {
  fun getLikeLabel(activity: FlipboardActivity, service: ConfigService): String = activity.getString(R.string.like_button)
}
