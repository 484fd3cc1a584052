package toast

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

/** Short messages at the bottom of the screen. */
object ToastHelper {
  fun showText(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()

  fun showToast(context: Context, @StringRes text: Int) = showText(context, context.getString(text))

  /** An error: stays a little longer. */
  fun showError(context: Context, @StringRes text: Int) = Toast.makeText(context, text, Toast.LENGTH_LONG).show()
}
