package views

import android.app.Activity
import android.view.View
import androidx.annotation.StringRes
import com.google.android.material.snackbar.Snackbar

/** Short notices at the bottom of the screen; [duration] as Snackbar's (LENGTH_SHORT is -1). */
object Notices {
  fun show(view: View, text: String, duration: Int) {
    Snackbar.make(view, text, duration).show()
  }

  fun showRes(view: View, activity: Activity, @StringRes text: Int, duration: Int) = show(view, activity.getString(text), duration)
}
