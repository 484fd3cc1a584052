/*
 * Zero-argument callback that calls onTitleEntered on the state when invoked.
 */
package app.customfeed.ui

internal class TitleEnteredRef(
    private val state: CustomFeedState,
) : Function0<Unit> {
    public override operator fun invoke() {
        state.onTitleEntered()
    }
}
