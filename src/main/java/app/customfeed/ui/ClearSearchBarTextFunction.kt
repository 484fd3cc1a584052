/*
 * Zero-argument callback whose invoke and forwardClearSearchBarText both end in the state's
 * clearSearchBarText.
 */
package app.customfeed.ui

internal class ClearSearchBarTextFunction(
    private val state: CustomFeedState,
) : Function0<Unit> {
    override fun invoke() {
        forwardClearSearchBarText()
    }

    public fun forwardClearSearchBarText() {
        state.clearSearchBarText()
    }
}
