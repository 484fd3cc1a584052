package app.customfeed.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

// Closes the activity once the custom feed flow reports that it is finished
internal class FinishOnDoneSuspend(
    private val presenter: CustomFeedPresenter,
    private val state: State<CustomFeedUiState>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The state is checked once per call. If the flow isn't finished yet, nothing happens.
        if (state.value.isFinished) {
            presenter.activity.finish()
        }
    }
}
