package app.commentary

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ViewModelFactoryProvider(
    private val activityViewModels: ComponentActivity,
) : Function0<ViewModelProvider.Factory> {
    /**
     * Reads activityViewModels' default factory on every call. Nothing is cached here.
     */
    override fun invoke(): ViewModelProvider.Factory {
        return activityViewModels.defaultViewModelProviderFactory
    }
}
