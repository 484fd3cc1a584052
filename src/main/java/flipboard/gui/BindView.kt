package flipboard.gui

import android.view.View
import androidx.annotation.IdRes
import kotlin.properties.ReadOnlyProperty

/** A property holding the child view [id] of this view, looked up on first use. */
fun <V : View> View.bindView(@IdRes id: Int): ReadOnlyProperty<View, V> {
  var view: V? = null
  return ReadOnlyProperty { _, _ -> view ?: findViewById<V>(id).also { view = it } }
}
