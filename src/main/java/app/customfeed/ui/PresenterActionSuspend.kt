/*
 * Suspend action that ignores its CoroutineScope argument and calls onAddSourcesEntered on the
 * presenter's view model.
 */
package app.customfeed.ui

import kotlinx.coroutines.CoroutineScope

internal class PresenterActionSuspend(
    private val presenter: CustomFeedPresenter,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        presenter.viewModel.onAddSourcesEntered()
    }
}
