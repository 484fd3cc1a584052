/*
 * Wraps one section link; launch passes it to SectionOpener with navFrom in two argument places
 * and the rest false or null.
 */
package flipboard.gui.section

import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import views.SectionOpener

/** Opens the section a link names. */
class SectionLauncher private constructor(private val link: ValidSectionLink) {
  fun launch(activity: FlipboardActivity, navFrom: String) =
    SectionOpener.openSection(activity, link, false, navFrom, null, null, null, null, navFrom)

  companion object {
    fun from(link: ValidSectionLink): SectionLauncher = SectionLauncher(link)
  }
}
