/*
 * Wraps the state as a callback that passes each FilterType to goToAddFilterTopicScreen.
 */
package app.customfeed.ui

internal class AddFilterTopicRef(
    private val state: CustomFeedState,
) : Function1<FilterType, Unit> {
    public override operator fun invoke(type: FilterType) {
        state.goToAddFilterTopicScreen(type)
    }
}
