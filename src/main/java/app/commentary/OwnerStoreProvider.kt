/*
 * Exposes the owner's view model store as a function, read on each call.
 */
package app.commentary

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class OwnerStoreProvider(
    private val owner: ComponentActivity,
) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        return owner.viewModelStore
    }
}
