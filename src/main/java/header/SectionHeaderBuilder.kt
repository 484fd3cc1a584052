package header

import android.widget.TextView
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.model.toValidSectionLink
import flipboard.service.Section
import views.SectionOpener

/** The header a toolbar shows for a section: its title, which opens the section. */
class SectionHeaderBuilder(private val activity: FlipboardActivity, private val section: Section, private val navFrom: String) {
  fun build(): TextView = TextView(activity).apply {
    text = section.title
    val link: ValidSectionLink = section.toValidSectionLink()
    setOnClickListener { SectionOpener.openSection(activity, link, false, navFrom, null, null, null, null, navFrom) }
  }
}
