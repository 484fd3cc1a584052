package flipboard.gui.section

import androidx.appcompat.app.AlertDialog
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.model.toValidSectionLink
import flipboard.service.Section

/**
 * Lists a section's subsections (the parent's, when given) to pick one: [onSelected] gets the pick,
 * or without it the pick opens.
 */
class SubsectionsDialog(
  private val activity: FlipboardActivity,
  private val section: Section,
  private val parentSection: Section? = null,
  private val subsections: List<ValidSectionLink>? = null,
  private val onSelected: ((ValidSectionLink) -> Unit)? = null,
) {
  fun show() {
    val links = listOf((parentSection ?: section).toValidSectionLink()) + subsections.orEmpty()
    AlertDialog.Builder(activity)
      .setTitle(section.title)
      .setItems(links.map { it.title ?: it.sectionId }.toTypedArray()) { _, which ->
        val link = links[which]
        onSelected?.invoke(link) ?: SectionLauncher.from(link).launch(activity, "layout_nav_bar")
      }
      .show()
  }
}
