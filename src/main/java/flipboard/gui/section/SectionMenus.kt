package flipboard.gui.section

import android.content.Intent
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.service.Section

/** Actions of a section's menu. */
object SectionMenus {
  /**
   * Lets the user invite others to contribute to the magazine [authTarget] through the share sheet;
   * [onDone] runs once the sheet is open.
   */
  fun inviteContributors(activity: FlipboardActivity, section: Section, authTarget: String, onDone: () -> Unit) {
    val text = activity.getString(R.string.invite_contributors_message, section.title ?: "", authTarget)
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    activity.startActivity(Intent.createChooser(send, activity.getString(R.string.invite_button_title)))
    onDone()
  }
}
