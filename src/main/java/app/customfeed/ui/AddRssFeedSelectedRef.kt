/*
 * Wraps the state as a String callback that hands each URL to onAddRssFeedSelected.
 */
package app.customfeed.ui

internal class AddRssFeedSelectedRef(
    private val state: CustomFeedState,
) : Function1<String, Unit> {
    public override operator fun invoke(url: String) {
        state.onAddRssFeedSelected(url)
    }
}
