package theme

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.widget.ImageView
import android.widget.Toast
import androidx.annotation.AttrRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.ImageViewCompat
import android.content.res.ColorStateList

object ThemeUtils {
  /** The colour [id] names: a colour resource, or a theme attribute holding a colour. */
  fun getColor(context: Context, id: Int): Int =
    if (context.resources.getResourceTypeName(id) == "attr") getThemeColor(context, id) else ContextCompat.getColor(context, id)

  /** The colour the theme gives the attribute [attr]. */
  fun getThemeColor(context: Context, @AttrRes attr: Int): Int {
    val value = TypedValue()
    context.theme.resolveAttribute(attr, value, true)
    return if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
  }

  /** A copy of the drawable that may be changed without changing other users of it. */
  fun getDrawable(context: Context, @DrawableRes id: Int): Drawable = AppCompatResources.getDrawable(context, id)!!.mutate()

  /** The drawable [id], its theme references resolved against [context]'s theme. */
  fun getDrawableWithThemeResource(context: Context, @DrawableRes id: Int): Drawable = AppCompatResources.getDrawable(context, id)!!

  /** Shows [text] in [view], or hides the view when there is none. */
  fun setText(view: android.widget.TextView, text: CharSequence?) {
    view.text = text
    view.visibility = if (text.isNullOrEmpty()) android.view.View.GONE else android.view.View.VISIBLE
  }

  /** [drawable] drawn in [color]; a transparent colour leaves it as it is. */
  fun tint(drawable: Drawable, color: Int): Drawable =
    DrawableCompat.wrap(drawable.mutate()).also {
      DrawableCompat.setTint(it, color)
      DrawableCompat.setTintMode(it, PorterDuff.Mode.SRC_ATOP)
    }

  fun tintImage(view: ImageView, color: Int) = ImageViewCompat.setImageTintList(view, ColorStateList.valueOf(color))

  fun setTint(view: ImageView, color: Int) = tintImage(view, color)

  fun getAttrColor(context: Context, @AttrRes attr: Int): Int = getThemeColor(context, attr)

  fun isNightMode(context: Context): Boolean =
    context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

  /** Copies [text] to the clipboard and says so with [toast]. */
  fun copyToClipboard(context: Context, text: String, @StringRes toast: Int) {
    context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText(text, text))
    showToast(context, toast)
  }

  fun showToast(context: Context, @StringRes text: Int) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}
