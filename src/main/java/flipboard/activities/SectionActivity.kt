package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.cards.SectionPageView
import extras.FlipIntentExtras
import flipboard.service.Section
import helpers.SectionModel

/**
 * A section on a screen of its own (one not on the user's home): its page under the section's
 * action bar, with its header. Recreated, the page comes back at the item it was scrolled to.
 */
class SectionActivity : FlipboardActivity() {
  private lateinit var page: SectionPageView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val section = checkNotNull(FlipIntentExtras.getSection(intent)) { "no section to show" }
    val navFrom = FlipIntentExtras.getNavFrom(intent) ?: "section"
    page = SectionPageView(this, SectionModel(navFrom), section, navFrom, false, false)
    setContentView(page.getRootViewOverride())
    page.onCreate(savedInstanceState?.getBundle(STATE_PAGE))
  }

  override fun onStart() {
    super.onStart()
    page.setActive(true, true)
  }

  override fun onStop() {
    page.setActive(false, true)
    super.onStop()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putBundle(STATE_PAGE, page.saveState())
  }

  override fun onDestroy() {
    page.onDestroy()
    super.onDestroy()
  }

  companion object {
    private const val STATE_PAGE = "section_page"

    fun createIntent(context: Context, section: Section, navFrom: String): Intent =
      Intent(context, SectionActivity::class.java).also {
        FlipIntentExtras.putSection(it, section)
        FlipIntentExtras.putNavFrom(it, navFrom)
      }
  }
}
