/*
 * Sets a title on a dialog builder and returns that same builder for chaining.
 */
package app.ads

import com.google.android.material.dialog.MaterialAlertDialogBuilder

object DialogBuilders {
  fun withTitle(builder: MaterialAlertDialogBuilder, title: String): MaterialAlertDialogBuilder = builder.apply { setTitle(title) }
}
