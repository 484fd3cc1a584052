/*
 * Zero-argument callback that calls the state's clearSearchBarText each time it runs.
 */
package app.customfeed.ui

internal class ClearSearchBarTextRef(
    private val state: CustomFeedState,
) : Function0<Unit> {
    public override operator fun invoke() {
        state.clearSearchBarText()
    }
}
