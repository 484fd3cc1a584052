/*
 * Hosts a Compose UI inside a classic Android View: the settings live in Compose state, and
 * Content passes their current values to CoreActionsBarContent inside AppTheme, so changing a
 * state-backed property recomposes the bar.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.AbstractComposeView
import theme.AppTheme

class CoreActionsBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AbstractComposeView(context, attrs, defStyle) {

    // If true, actions will be centered.
    var centerAllActions by mutableStateOf(false)

    /**
     * Read-only, so the same CoreActionStates instance is passed on every composition.
     */
    val coreActionStates by mutableStateOf(CoreActionStates())

    // Always use a dark background.
    var backgroundAlwaysDark by mutableStateOf(false)

    /**
     * This is a plain field, not Compose state, so assigning it does not cause recomposition; it
     * is read the next time Content runs.
     */
    var onCoreActionClick: ((CoreAction, active: Boolean, Boolean) -> Unit)? = null

    @Composable
    override fun Content() {
        AppTheme {
            CoreActionsBarContent(
                coreActionStates = coreActionStates,
                centerAllActions = centerAllActions,
                backgroundAlwaysDark = backgroundAlwaysDark,
                onCoreActionClick = onCoreActionClick
            )
        }
    }
}
