/*
 * Zero-argument callback that calls onLandingPageComplete on the state when invoked.
 */
package app.customfeed.ui

internal class LandingPageCompleteRef(
    private val state: CustomFeedState,
) : Function0<Unit> {
    public override operator fun invoke() {
        state.onLandingPageComplete()
    }
}
