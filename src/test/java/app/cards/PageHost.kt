/*
 * Builds a SectionPageView inside the server object's activity and drives it the way a screen
 * does: it sets the page as content, calls onCreate, then makes it active. The open call must run
 * before recycler, texts or holderOf, because all of them read the page. waitFor and waitForText
 * advance Robolectric's main looper in small steps, which lets the page's results and frames
 * arrive. texts and holderOf search the TextViews of the bound rows for exact strings. close
 * undoes open, and opening again replaces the page.
 */
package app.cards

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.gui.StandInServer
import flipboard.gui.getViewHolders
import flipboard.service.Section
import helpers.SectionModel
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** A section page hosted as the carousel hosts it: the content of a screen, created and made active. */
class PageHost(val stand: StandInServer) {
  /**
   * Defaults to the server object's activity; tests can assign another.
   */
  var activity: FlipboardActivity = stand.activity
  lateinit var page: SectionPageView
  /**
   * A getter, so it always follows the page opened most recently.
   */
  val recycler: RecyclerView get() = page.getRecyclerViewOverride()

  fun open(
    section: Section,
    model: SectionModel = SectionModel("layout"),
    inCarousel: Boolean = false,
    parent: Section? = null,
    subsections: List<ValidSectionLink>? = null,
    onSubsection: ((ValidSectionLink) -> Unit)? = null,
  ): SectionPageView {
    // The boolean true and inCarousel are passed by position; the callback, parent and subsections
    // are passed by name.
    page = SectionPageView(activity, model, section, "layout", true, inCarousel,
      onUserSelectedSubsection = onSubsection, parentSection = parent, subsections = subsections)
    // The root view is attached before onCreate, and the page is made active only after that.
    activity.setContentView(page.getRootViewOverride())
    page.onCreate(null)
    page.setActive(true, false)
    return page
  }

  /** Leaves nothing running for later tests: the spinner, the sheets, the page's streams. */
  fun close() {
    org.robolectric.shadows.ShadowDialog.getShownDialogs().forEach { it.dismiss() }
    // Lets close run safely even when no page was opened.
    if (::page.isInitialized) {
      // Stops the refresh spinner before the page is destroyed.
      page.getRootViewOverride().findSpinner()?.isRefreshing = false
      page.onDestroy()
    }
    // Runs what is queued on the main thread, so posted work finishes before the next test.
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun View.findSpinner(): androidx.swiperefreshlayout.widget.SwipeRefreshLayout? = when (this) {
    is androidx.swiperefreshlayout.widget.SwipeRefreshLayout -> this
    is android.view.ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findSpinner() }
    else -> null
  }

  /** Lets the main thread run, frames included, until [condition] holds. */
  fun waitFor(condition: () -> Boolean) {
    // Gives up with IllegalStateException after 10 seconds of wall time.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      // Each round advances the looper clock by 20 ms, which runs due messages and frames, then
      // sleeps 10 ms so that work on other threads can post its results.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
      Thread.sleep(10)
    }
  }

  /** The texts the list shows now. */
  fun texts(): List<String> = recycler.getViewHolders().flatMap { texts(it.itemView) }

  /**
   * Walks the tree depth first, so texts come in layout order. Only TextViews add text; images and
   * other views add nothing.
   */
  private fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
  }

  /**
   * Matches a row only on an exact text and throws NoSuchElementException if no bound row shows
   * it, so call it after waitForText.
   */
  fun holderOf(title: String): RecyclerView.ViewHolder =
    recycler.getViewHolders().first { title in texts(it.itemView) }

  fun waitForText(text: String) = waitFor { text in texts() }
}
