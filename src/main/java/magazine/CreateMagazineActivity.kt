/*
 * A Compose screen that creates a magazine, or edits a magazine's title and description when
 * started with a magazine target. Its two text fields feed create, which sends the request on an
 * IO thread and handles the answer on the main thread. On success it updates the current user's
 * magazine list, sets the result and finishes. On failure it stores a message in error, which the
 * screen shows under the fields.
 */
package magazine

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.flipboard.data.models.Magazine
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.service.FlipboardApp
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Creates a magazine from a title and a description. Finishes with RESULT_OK, the new magazine's id
 * in "magazine_id", "add_to_home" as it was asked, and "magazine_was_group" (a magazine, a group of
 * stories, was made: the caller logs it). Started with a magazine target, it edits that magazine instead.
 */
class CreateMagazineActivity : FlipboardActivity() {

  /**
   * Kept as Compose state outside setContent so that the request callbacks can set it and the
   * screen recomposes to show it. Null shows nothing.
   */
  private var error by mutableStateOf<String?>(null)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContent {
      MaterialTheme {
        // remember keeps the typed text across recompositions. The starting text is the title from
        // the edit intent, or empty when creating.
        var title by remember { mutableStateOf(intent.getStringExtra(EXTRA_TITLE).orEmpty()) }
        var description by remember { mutableStateOf(intent.getStringExtra(EXTRA_DESCRIPTION).orEmpty()) }
        Column(Modifier.padding(16.dp)) {
          // The mode depends only on whether the target extra is present, and only
          // createEditIntent sets it.
          val editing = intent.hasExtra(EXTRA_TARGET)
          Text(stringResource(if (editing) R.string.edit_magazine_title else R.string.create_magazine_title), style = MaterialTheme.typography.h6)
          TextField(title, { title = it }, label = { Text(stringResource(R.string.magazine_title_hint)) })
          TextField(description, { description = it }, label = { Text(stringResource(R.string.magazine_description_hint)) })
          error?.let { Text(it, color = MaterialTheme.colors.error) }
          // The button is disabled while the title is blank, so no request goes out with an empty
          // or whitespace-only title. The description may be empty.
          Button({ create(title, description) }, enabled = title.isNotBlank()) { Text(stringResource(if (editing) R.string.save_button else R.string.create_button)) }
        }
      }
    }
  }

  private fun create(title: String, description: String) {
    // A non-null target sends the call to edit and returns, so that screen does not create a new
    // magazine.
    intent.getStringExtra(EXTRA_TARGET)?.let { return edit(it, title, description) }
    val user = FlipboardApp.getInstance().currentUser()
    FlipboardApp.getInstance().getApiClient().api().createMagazine(title, description, "public")
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({ response ->
        val magazine = response.magazine
        if (response.success && magazine != null) {
          // Appends the new magazine to the local list so the user sees it without reloading.
          user.setMagazines(user.magazines + magazine)
          // add_to_home is copied back from the starting intent (false if absent) so the caller
          // can act on it.
          setResult(
            Activity.RESULT_OK,
            Intent().putExtra("magazine_id", magazine.remoteid).putExtra("add_to_home", intent.getBooleanExtra(EXTRA_ADD_TO_HOME, false))
              .putExtra("magazine_was_group", true)
          )
          finish()
        } else {
          // A success flag that comes without a magazine is also treated as a failure.
          error = getString(R.string.create_magazine_failed)
        }
      }, { error = getString(R.string.create_magazine_failed) })
  }

  private fun edit(target: String, title: String, description: String) {
    val user = FlipboardApp.getInstance().currentUser()
    FlipboardApp.getInstance().getApiClient().api().editMagazineSettings(target, "public", title, description, false)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({ response ->
        if (response.success) {
          // Only the title changes in the local list. Entries with any other target are kept as
          // they are.
          user.setMagazines(user.magazines.map { if (it.magazineTarget == target) it.copy(title = title) else it })
          // An edit result carries no extras.
          setResult(Activity.RESULT_OK)
          finish()
        } else {
          error = getString(R.string.edit_magazine_failed)
        }
      }, { error = getString(R.string.edit_magazine_failed) })
  }

  companion object {
    private const val EXTRA_ADD_TO_HOME = "add_to_home"
    private const val EXTRA_TARGET = "magazine_target"
    private const val EXTRA_TITLE = "title"
    private const val EXTRA_DESCRIPTION = "description"

    /**
     * The screen that creates a magazine; [addToHome] is handed back with the result, so the
     * caller can put the new magazine on its home.
     */
    fun createIntent(context: Context, addToHome: Boolean, navFrom: String, originSectionId: String?): Intent =
      Intent(context, CreateMagazineActivity::class.java)
        .putExtra(EXTRA_ADD_TO_HOME, addToHome)
        .putExtra("nav_from", navFrom)
        .putExtra("origin_section_id", originSectionId)

    /** The screen that edits [magazine]'s title and [description]. */
    fun createEditIntent(context: Context, magazine: Magazine, description: String?, navFrom: String): Intent =
      Intent(context, CreateMagazineActivity::class.java)
        .putExtra(EXTRA_TARGET, magazine.magazineTarget)
        .putExtra(EXTRA_TITLE, magazine.title)
        .putExtra(EXTRA_DESCRIPTION, description)
        .putExtra("nav_from", navFrom)
  }
}
