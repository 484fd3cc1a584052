/*
 * Callback that forwards the clicked LandingPageExpandableSections value unchanged to the state's
 * onLandingPageExpandableSectionClick.
 */
package app.customfeed.ui

internal class LandingPageSectionClickRef(
    private val state: CustomFeedState,
) : Function1<LandingPageExpandableSections, Unit> {
    public override operator fun invoke(section: LandingPageExpandableSections) {
        state.onLandingPageExpandableSectionClick(section)
    }
}
