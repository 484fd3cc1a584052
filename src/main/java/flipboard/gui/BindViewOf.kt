package flipboard.gui

import android.view.View
import androidx.annotation.DimenRes
import androidx.annotation.IdRes
import kotlin.properties.ReadOnlyProperty

/** A property holding the child view [id] of [view], looked up on first use. */
@JvmName("bindViewOf")
fun <V : View> bindView(view: View, @IdRes id: Int): ReadOnlyProperty<Any?, V> {
  val lookup = view.bindView<V>(id)
  return ReadOnlyProperty { _, property -> lookup.getValue(view, property) }
}

/** A property holding the dimension [id] in pixels, read on first use. */
fun View.bindDimen(@DimenRes id: Int): ReadOnlyProperty<View, Int> = ReadOnlyProperty { _, _ -> resources.getDimensionPixelSize(id) }
