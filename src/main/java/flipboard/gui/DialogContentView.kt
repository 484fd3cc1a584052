package flipboard.gui

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat

/**
 * The content of an action dialog: a title, a description and two action buttons, which stay
 * hidden until an action is set.
 */
class DialogContentView(context: Context) : LinearLayout(context) {
  val titleTextView = TextView(context)
  val descriptionTextView = TextView(context)
  val actionButtonPrimary = Button(context)
  val actionButtonSecondary = Button(context)

  init {
    orientation = VERTICAL
    val padding = (24 * resources.displayMetrics.density).toInt()
    setPadding(padding, padding, padding, padding)
    TextViewCompat.setTextAppearance(titleTextView, android.R.style.TextAppearance_Material_Title)
    listOf(titleTextView, descriptionTextView, actionButtonPrimary, actionButtonSecondary).forEach(::addView)
    actionButtonPrimary.visibility = View.GONE
    actionButtonSecondary.visibility = View.GONE
  }
}
