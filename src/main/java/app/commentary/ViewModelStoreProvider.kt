package app.commentary

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(
    private val activity: ComponentActivity,
) : Function0<ViewModelStore> {
    /**
     * Reads the activity's store on every call. View models created through it are kept per
     * instance.
     */
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
