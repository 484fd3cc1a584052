package imaging

import android.graphics.Bitmap

/** Changes a loaded image before it is shown; [key] tells transformations apart for caching. */
interface BitmapTransformation {
  fun key(): String

  fun transform(source: Bitmap): Bitmap
}
