/*
 * Exposes the scope's view model store as a function, read on each call.
 */
package app.commentary

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ScopeStoreProvider(
    private val scope: ComponentActivity,
) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        return scope.viewModelStore
    }
}
