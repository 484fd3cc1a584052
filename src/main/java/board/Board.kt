package board

import flipboard.activities.FlipboardActivity
import flipboard.gui.MagazineInfoDialog
import flipboard.gui.section.SectionMenus
import flipboard.service.FlipboardApp
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import com.flipboard.data.models.Magazine
import personalize.PersonalizeHelper

/** The targeting keys a page hands to its ad requests: the URLs of the items near the ad. */
class BrandSafetyTargetingKeys(val urls: List<String>)

/** The owner's actions on a magazine. */
object MagazineActions {
  /** Invites contributors to [magazine] (see [SectionMenus.inviteContributors]). */
  fun inviteContributors(magazine: Magazine, activity: FlipboardActivity, onDone: (() -> Unit)?, navFrom: String) {
    val section = Section(magazine.remoteid, "magazine", magazine.title, "flipboard")
    SectionMenus.inviteContributors(activity, section, magazine.magazineTarget ?: magazine.remoteid) { onDone?.invoke() }
  }

  /** Opens the magazine's info, where its owner edits it. */
  fun editMagazine(activity: FlipboardActivity, section: Section, isOwner: Boolean, method: UsageEvent.MethodEventData, navFrom: String) {
    MagazineInfoDialog.newInstance(section).show(activity.supportFragmentManager, "magazine_info")
  }
}

/** What follows the personalize sheet: a section the user took is put on their home. */
object PersonalizeResultHandler {
  fun onPersonalized(activity: FlipboardActivity, section: Section, navFrom: String, changed: Boolean) {
    if (changed && !section.isFollowing) {
      FlipboardApp.getInstance().currentUser().followSection(section, true, true, navFrom, null, null, null) { }
    }
    PersonalizeHelper.handleResult(activity, section, navFrom, changed)
  }
}
