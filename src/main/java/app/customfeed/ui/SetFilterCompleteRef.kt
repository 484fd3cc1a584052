/*
 * Zero-argument callback that calls onSetFilterComplete on the state when invoked.
 */
package app.customfeed.ui

internal class SetFilterCompleteRef(
    private val state: CustomFeedState,
) : Function0<Unit> {
    public override operator fun invoke() {
        state.onSetFilterComplete()
    }
}
