package app.customfeed.ui

internal class SetFilterSelectedRef(
    private val state: CustomFeedState,
) : Function2<FilterSource, Boolean, Unit> {
    /**
     * Both arguments go to the state as given. isIncluded picks include or exclude for the source.
     */
    public override operator fun invoke(source: FilterSource, isIncluded: Boolean) {
        state.setFilterSelected(source, isIncluded)
    }
}
