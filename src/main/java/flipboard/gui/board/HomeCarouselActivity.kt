package flipboard.gui.board

import android.content.Context
import android.content.Intent
import flipboard.activities.FlipboardActivity
import java.io.Serializable

/**
 * The home screen: a carousel of the user's sections, opened at a [Destination].
 */
class HomeCarouselActivity : FlipboardActivity() {

  /** Where the carousel opens. */
  sealed class Destination : Serializable {
    /** The explore page, at the content guide group [groupId] if given. */
    data class Explore(val groupId: String?) : Destination()

    /** The page of the section [sectionId]. */
    data class SectionPage(val sectionId: String) : Destination()
  }

  companion object {
    const val EXTRA_DESTINATION = "destination"

    fun createIntent(context: Context, navFrom: String, destination: Destination): Intent =
      Intent(context, HomeCarouselActivity::class.java)
        .putExtra("nav_from", navFrom)
        .putExtra(EXTRA_DESTINATION, destination)
  }
}
