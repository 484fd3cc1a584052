/*
 * Shows Compose content from a subclass as a full-screen, untitled Material light dialog.
 */
package flipboard.gui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.DialogFragment

/**
 * A full-screen dialog whose content is the Compose content [dialogContent].
 */
abstract class BaseDialogFragment : DialogFragment() {
  abstract val dialogContent: @Composable () -> Unit

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Sets the style in onCreate because a DialogFragment's style must be set before its dialog is
    // built.
    setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
    ComposeView(requireContext()).apply {
      // Disposes the composition when the fragment's view lifecycle is destroyed, so it does not
      // outlive the view.
      setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
      // Reads dialogContent on composition. Subclasses must supply it before this view is created.
      setContent { dialogContent() }
    }
}
