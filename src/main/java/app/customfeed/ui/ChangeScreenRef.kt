/*
 * Wraps the state as a callback that passes each CustomFeedPage to changeScreen.
 */
package app.customfeed.ui

internal class ChangeScreenRef(
    private val state: CustomFeedState,
) : Function1<CustomFeedPage, Unit> {
    public override operator fun invoke(screen: CustomFeedPage) {
        state.changeScreen(screen)
    }
}
