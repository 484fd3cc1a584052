package views

import android.content.Context
import com.flipboard.data.models.ValidSectionLink
import flipboard.gui.board.HomeCarouselActivity

object SectionOpener {
  /**
   * Opens the section [link] names on the home carousel. The other arguments tell where the user
   * came from; the carousel does not use them.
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
    context.startActivity(HomeCarouselActivity.createIntent(context, navFrom, HomeCarouselActivity.Destination.SectionPage(link.sectionId)))
  }
}
