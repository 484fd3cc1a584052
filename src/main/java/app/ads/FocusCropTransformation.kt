package app.ads

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import imaging.BitmapTransformation
import kotlin.math.max

/**
 * A [BitmapTransformation] that crops and scales a [Bitmap] around a provided focus point.
 *
 * @property viewWidth The desired width of the resulting bitmap.
 * @property viewHeight The desired height of the resulting bitmap.
 * @property focus The point to focus on in the source bitmap, relative to its size.
 */
class FocusCropTransformation(
    private val viewWidth: Int,
    private val viewHeight: Int,
    private val focus: PointF,
) : BitmapTransformation {

  /**
   * Returns the x at which to draw the wider scaled image so the focus point lands near the middle
   * without leaving a gap at either edge. Example: width 100, scaledWidth 300: focus 30 gives 0,
   * focus 150 gives -100 (focus at x 50), focus 260 gives -200 (right edges aligned).
   */
  private fun calculateOffsetX(width: Int, scaledWidth: Float, faceCenterX: Float): Float {
    val halfWidth = width / 2
    return when {
      faceCenterX <= halfWidth -> 0f
      (scaledWidth - faceCenterX) <= halfWidth -> (width - scaledWidth)
      else -> (halfWidth - faceCenterX)
    }
  }

  /**
   * Same as calculateOffsetX, for the vertical axis.
   */
  private fun calculateOffsetY(height: Int, scaledHeight: Float, faceCenterY: Float): Float {
    val halfHeight = height / 2
    return when {
      faceCenterY <= halfHeight -> 0f
      (scaledHeight - faceCenterY) <= halfHeight -> (height - scaledHeight)
      else -> (halfHeight - faceCenterY)
    }
  }

  override fun key(): String {
    // The focus point is part of the key, so the same size with different focus points is kept
    // apart.
    return "${viewWidth}x${viewHeight}-focus-$focus"
  }

  override fun transform(source: Bitmap): Bitmap {
    if (viewWidth == 0 || viewHeight == 0) {
      throw IllegalArgumentException("width and height must be non-zero!")
    }
    // A source larger than the view on both axes is cropped to exactly the view size. Otherwise
    // the view aspect is kept but shrunk to fit the source. Example: view 200x100, source 100x100:
    // scale 2, result 100x50.
    val (scaledWidth, scaledHeight) =
        if (source.width > viewWidth && source.height > viewHeight) {
          // when source image is larger than requested area, use it scaled to max size
          viewWidth to viewHeight
        } else {
          val scale = max(
              viewWidth.toFloat() / source.width.toFloat(),
              viewHeight.toFloat() / source.height.toFloat()
          )

          // Truncate to whole pixels
          val scaledWidth = (viewWidth / scale).toInt()
          val scaledHeight = (viewHeight / scale).toInt()
          scaledWidth to scaledHeight
        }
    val xScale = scaledWidth.toFloat() / source.width.toFloat()
    val yScale = scaledHeight.toFloat() / source.height.toFloat()

    // This only logs. The size checks below then skip the crop and return the source.
    if (scaledWidth <= 0 || scaledHeight <= 0) {
      logNonFatal(IllegalStateException("Bad size in focused cropping"),
                  "Key: ${key()}, scaled size: ${scaledWidth}x$scaledHeight. " +
                      "Source size: ${source.width}x${source.height}")
    }

    // Equal scales mean the aspect ratios already match, so the source is returned as is, at its
    // own size.
    if (xScale != yScale && scaledWidth > 0 && scaledHeight > 0) {
      val outBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, source.config ?: Bitmap.Config.RGB_565) // fall back to RGB_565 on null
      val scale = max(xScale, yScale)
      // The axis with the smaller scale is stretched by the larger one and overflows. Only that
      // axis gets an offset.
      val scaledImageWidth = if (xScale < yScale) scale * source.width else scaledWidth.toFloat()
      val scaledImageHeight = if (xScale < yScale) scaledHeight.toFloat() else scale * source.height
      val xPointOnScaledImage = focus.x * scaledImageWidth
      val yPointOnScaledImage = focus.y * scaledImageHeight
      val drawingStartX: Float
      val drawingStartY: Float
      if (xScale < yScale) {
        drawingStartX = calculateOffsetX(scaledWidth, scaledImageWidth, xPointOnScaledImage)
        drawingStartY = 0F
      } else {
        drawingStartX = 0F
        drawingStartY = calculateOffsetY(scaledHeight, scaledImageHeight, yPointOnScaledImage)
      }
      val destRectF = RectF(drawingStartX,
                            drawingStartY,
                            drawingStartX + scaledImageWidth,
                            drawingStartY + scaledImageHeight)
      val canvas = Canvas(outBitmap)

      canvas.drawBitmap(source, null, destRectF, null)
      // The source is recycled only when a new bitmap is returned. Callers must not use it after
      // that.
      source.recycle()
      return outBitmap
    }
    return source
  }
}
