package helpers

import flipboard.gui.section.SectionAdapter
import flipboard.service.Section

/**
 * What the pages of one screen share about their sections: where the user came from, the item each
 * page was scrolled to, each section's usage tracker, and whether the preselected item was opened.
 */
class SectionModel(private val navFrom: String) {
  private val savedPositions = mutableMapOf<Section, String?>()
  private val sectionAdapters = mutableMapOf<Section, SectionAdapter>()
  private var preselectedItemOpened = false

  fun getNavFrom(): String = navFrom

  fun getSavedPositions(): MutableMap<Section, String?> = savedPositions

  fun getSectionAdapters(): MutableMap<Section, SectionAdapter> = sectionAdapters

  fun isPreselectedItemOpened(): Boolean = preselectedItemOpened

  fun setPreselectedItemOpened(opened: Boolean) {
    preselectedItemOpened = opened
  }
}
