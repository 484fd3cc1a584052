package flipboard.gui.board

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity
import flipboard.gui.HomeCarouselController
import java.io.Serializable

/**
 * The home screen: a carousel of the user's sections, opened at a [Destination].
 */
class HomeCarouselActivity : FlipboardActivity() {
  private lateinit var controller: HomeCarouselController

  /** Where the carousel opens. */
  sealed class Destination : Serializable {
    /** The explore page, at the content guide group [groupId] if given. */
    data class Explore(val groupId: String?) : Destination()

    /** The page of the section [sectionId]. */
    data class SectionPage(val sectionId: String) : Destination()
  }

  /** Which page the carousel shows: its type ("section", "create_board") and the section's id. */
  class HomeCarouselModel {
    private var pageType: String? = null
    private var sectionId: String? = null

    fun getPageType(): String? = pageType

    fun setPageType(pageType: String) {
      this.pageType = pageType
    }

    fun getSectionId(): String? = sectionId

    fun setSectionId(sectionId: String?) {
      this.sectionId = sectionId
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val model = HomeCarouselModel()
    when (val destination = intent.getSerializableExtra(EXTRA_DESTINATION) as? Destination) {
      is Destination.SectionPage -> {
        model.setPageType("section")
        model.setSectionId(destination.sectionId)
      }
      // explore is the page where topics are searched and made boards
      is Destination.Explore -> model.setPageType("create_board")
      null -> Unit
    }
    controller = HomeCarouselController(this, model, savedInstanceState)
    setContentView(controller.getView())
    controller.maybeShowSearchTooltip()
  }

  override fun onStart() {
    super.onStart()
    controller.onStart(null, intent.getStringExtra("nav_from"))
  }

  override fun onResume() {
    super.onResume()
    // an action kept for after a sign-in runs once the user is back
    controller.runPendingAction()
  }

  override fun onStop() {
    controller.onStop()
    super.onStop()
  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    if (!controller.onBackPressed()) super.onBackPressed()
  }

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    controller.onActivityResult(requestCode, resultCode, data)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    controller.saveState(outState)
  }

  companion object {
    const val EXTRA_DESTINATION = "destination"

    fun createIntent(context: Context, navFrom: String, destination: Destination): Intent =
      Intent(context, HomeCarouselActivity::class.java)
        .putExtra("nav_from", navFrom)
        .putExtra(EXTRA_DESTINATION, destination)
  }
}
