package app.customfeed.ui

internal class SetFilterSelectedRef(
    private val state: CustomFeedState,
) : Function2<FilterSource, Boolean, Unit> {
    /**
     * Both arguments go to the state as given. isSelected keeps the filter or takes it out.
     */
    public override operator fun invoke(source: FilterSource, isSelected: Boolean) {
        state.setFilterSelected(source, isSelected)
    }
}
