/*
 * Exposes the scope's default view model factory as a function, read again on each call.
 */
package app.commentary

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ScopeFactoryProvider(
    private val scope: ComponentActivity,
) : Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
        return scope.defaultViewModelProviderFactory
    }
}
