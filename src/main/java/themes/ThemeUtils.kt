package themes

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import flipboard.core.R

object ThemeUtils {
  /** A copy of the drawable that may be changed without changing other users of it. */
  fun getDrawable(activity: Activity, @DrawableRes id: Int): Drawable = AppCompatResources.getDrawable(activity, id)!!.mutate()

  fun getColor(context: Context, @ColorRes id: Int): Int = ContextCompat.getColor(context, id)

  /** An alert that says what went wrong, with an OK button. */
  fun showErrorDialog(activity: Activity, @StringRes title: Int) {
    AlertDialog.Builder(activity).setTitle(title).setPositiveButton(R.string.ok_button, null).show()
  }
}
