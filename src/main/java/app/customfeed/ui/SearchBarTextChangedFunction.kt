/*
 * Text callback where invoke and forwardSearchBarTextChanged both pass the text unchanged to the
 * state's onSearchBarTextChanged.
 */
package app.customfeed.ui

internal class SearchBarTextChangedFunction(
    private val state: CustomFeedState,
) : Function1<String, Unit> {
    override fun invoke(text: String) {
        forwardSearchBarTextChanged(text)
    }

    public fun forwardSearchBarTextChanged(text: String) {
        state.onSearchBarTextChanged(text)
    }
}
