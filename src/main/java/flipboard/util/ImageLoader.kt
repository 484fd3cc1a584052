package flipboard.util

import android.content.Context
import android.graphics.drawable.ColorDrawable
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import coil3.load
import coil3.request.error
import coil3.request.placeholder
import coil3.request.transformations
import coil3.transform.CircleCropTransformation
import com.flipboard.data.models.ValidImage
import flipboard.core.R
import flipboard.gui.FLMediaView

/** Loads pictures into views: `ImageLoader.with(context).circle().placeholder(id).load(image).into(view)`. */
object ImageLoader {
  fun with(context: Context): Builder = Builder()

  class Builder {
    private var circle = false
    @DrawableRes private var placeholder = 0

    /** Cuts the picture to a circle. */
    fun circle(): Builder = apply { circle = true }

    /** Shows [drawable] until the picture comes, and in its place when it fails (else a plain grey). */
    fun placeholder(@DrawableRes drawable: Int): Builder = apply { placeholder = drawable }

    /** No [image] loads nothing. */
    fun load(image: ValidImage?): Request = Request(image?.url, circle, placeholder)
  }

  class Request(private val url: String?, private val circle: Boolean, @DrawableRes private val placeholder: Int) {
    fun into(view: FLMediaView) {
      if (url == null) return
      view.load(url) {
        if (placeholder != 0) placeholder(placeholder).error(placeholder)
        else ColorDrawable(ContextCompat.getColor(view.context, R.color.gray_light)).let { placeholder(it).error(it) }
        if (circle) transformations(CircleCropTransformation())
      }
    }
  }
}
