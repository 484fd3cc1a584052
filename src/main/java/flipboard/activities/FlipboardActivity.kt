package flipboard.activities

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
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
}
