package views

import android.content.Context
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.SectionActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.io.SectionIo
import flipboard.service.FlipboardApp
import flipboard.service.Section

object SectionOpener {
  /**
   * Opens the section [link] names: a section on the user's home at its page of the home carousel,
   * another on its own screen (as the user holds it, else as the link names it). The other
   * arguments tell where the user came from; neither screen uses them.
   */
  fun openSection(
    context: Context,
    link: ValidSectionLink,
    isSubsection: Boolean,
    navFrom: String,
    item: Any?,
    parentSection: Any?,
    referUrl: String?,
    searchTerm: String?,
    usageSource: String,
  ) {
    if (SectionIo.getFavorites().any { it.remoteId == link.sectionId }) {
      context.startActivity(HomeCarouselActivity.createIntent(context, navFrom, HomeCarouselActivity.Destination.SectionPage(link.sectionId)))
    } else {
      val section = FlipboardApp.getInstance().currentUser().findFollowedSection(link.sectionId)
        ?: Section(link.sectionId, link.feedType ?: if (link.isProfile) "profile" else link.linkType, link.title, link.service)
      context.startActivity(SectionActivity.createIntent(context, section, navFrom))
    }
  }
}
