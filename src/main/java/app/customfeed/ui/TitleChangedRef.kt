/*
 * Text callback passing each edited title string to the state's onTitleChanged.
 */
package app.customfeed.ui

internal class TitleChangedRef(
    private val state: CustomFeedState,
) : Function1<String, Unit> {
    public override operator fun invoke(text: String) {
        state.onTitleChanged(text)
    }
}
