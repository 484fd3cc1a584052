package helpers

import android.view.View
import androidx.annotation.StringRes
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.FlipboardActivity

object Snackbars {
  /** Shows [message] at the bottom of [view] for [duration] (a Snackbar length). */
  fun show(view: View, activity: FlipboardActivity, @StringRes message: Int, duration: Int) {
    Snackbar.make(view, activity.getString(message), duration).show()
  }
}
