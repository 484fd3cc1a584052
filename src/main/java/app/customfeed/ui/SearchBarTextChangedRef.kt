/*
 * Text callback passing each new search-bar string straight to onSearchBarTextChanged.
 */
package app.customfeed.ui

internal class SearchBarTextChangedRef(
    private val state: CustomFeedState,
) : Function1<String, Unit> {
    public override operator fun invoke(text: String) {
        state.onSearchBarTextChanged(text)
    }
}
