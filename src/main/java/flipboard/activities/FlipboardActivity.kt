package flipboard.activities

import android.content.Intent
import androidx.activity.OnBackPressedCallback
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import flipboard.core.R
import flipboard.gui.board.HomeCarouselActivity
import androidx.lifecycle.Lifecycle

/**
 * The base of every screen of the app.
 */
open class FlipboardActivity : AppCompatActivity() {

  /** Started and not finishing: dialogs and results may still be shown on it. */
  fun isActive(): Boolean = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && !isFinishing

  /** The view that holds the screen's content. */
  fun getContentView(): View = ActivityCompat.requireViewById(this, android.R.id.content)

  fun isForeground(): Boolean = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

  /** Leaves this screen as the back button does. */
  fun goBack() = onBackPressedDispatcher.onBackPressed()

  /** Opens a message to the app's makers about a bug: [message] and the [attachment] (an Uri), if any. */
  fun reportBug(message: String?, attachment: Any?) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
      .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report_bug_subject))
      .putExtra(Intent.EXTRA_TEXT, message ?: "")
    (attachment as? android.net.Uri)?.let { send.putExtra(Intent.EXTRA_STREAM, it) }
    startActivity(Intent.createChooser(send, getString(R.string.report_bug_subject)))
  }

  /** The intent of the home screen, opened from [navFrom]. */
  fun createMainIntent(navFrom: String): Intent = Intent(this, HomeCarouselActivity::class.java).putExtra("nav_from", navFrom)

  /** Opens the home screen in place of this one. */
  fun startMainIntent(intent: Intent) {
    startActivity(intent)
    finish()
  }

  /** Takes a back press first; returns whether it consumed it. */
  fun interface BackPressListener {
    fun onBackPressed(): Boolean
  }

  private val backPressListeners = mutableListOf<BackPressListener>()

  private val backPressCallback: OnBackPressedCallback by lazy { object : OnBackPressedCallback(false) {
    override fun handleOnBackPressed() {
      if (backPressListeners.reversed().none { it.onBackPressed() }) {
        isEnabled = false
        onBackPressedDispatcher.onBackPressed()
        isEnabled = backPressListeners.isNotEmpty()
      }
    }
  }.also { onBackPressedDispatcher.addCallback(this, it) } }

  /** Lets [listener] take back presses (the latest added first) until it is removed. */
  fun addBackPressListener(listener: BackPressListener) {
    backPressListeners += listener
    backPressCallback.isEnabled = true
  }

  fun removeBackPressListener(listener: BackPressListener) {
    backPressListeners -= listener
    backPressCallback.isEnabled = backPressListeners.isNotEmpty()
  }
}
