package ui

import android.view.View
import android.widget.TextView

/** Shows [text], or hides this view when there is none. */
fun TextView.bindText(text: CharSequence?) = applyText(text ?: "")

/** Shows [text], or hides this view when [text] is empty. */
fun TextView.applyText(text: CharSequence) {
  this.text = text
  visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
}
