/*
 * Draws a horizontal bar split at the progress percentage, with the left part in the complete
 * color and the rest in the incomplete color. Both colors can be overridden by the FLProgressBar
 * styleable attributes read at construction. Setting progress redraws only when the value changes.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import toolbox.RxUtils

class FLProgressBar : View {
    private val paint = Paint()
    private var completeColor = Color.BLACK
    private var incompleteColor = Color.LTGRAY
    /**
     * Progress is a percentage, and values outside 0 to 100 are stored as given but bounded when
     * drawn.
     */
    var progress = 0.0f
        set(progress) {
            if (field != progress) {
                field = progress
                invalidate()
            }
        }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        readAttributes(context, attrs)
    }

    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.FLProgressBar, 0, 0)
            completeColor = a.getColor(R.styleable.FLProgressBar_completeColor, completeColor)
            incompleteColor = a.getColor(R.styleable.FLProgressBar_incompleteColor, incompleteColor)
            a.recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val width = width.toFloat()
        val height = height.toFloat()
        val p = RxUtils.clamp(progress, 0f, 100f)
        // For example, progress 40 on a 200 px wide view gives x = 80, so 0 to 80 is drawn
        // complete and 80 to 200 incomplete.
        val x = p / 100 * width
        paint.color = completeColor
        canvas.drawRect(0f, 0f, x, height, paint)
        paint.color = incompleteColor
        canvas.drawRect(x, 0f, width, height, paint)
    }

    companion object
}
