package core

import flipboard.service.FlipboardApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The user's settings for magazines, kept on the server: whether they get notifications about
 * one, by its auth target.
 */
class CoreMagazineRepository {
  suspend fun isNotificationsEnabled(authTarget: String): Boolean = withContext(Dispatchers.IO) {
    FlipboardApp.getInstance().getApiClient().api().fetchMagazineNotifications(authTarget).blockingFirst().result == true
  }

  suspend fun setNotificationsEnabled(enabled: Boolean, authTargets: List<String>) {
    withContext(Dispatchers.IO) {
      FlipboardApp.getInstance().getApiClient().api().updateMagazineNotifications(enabled, authTargets).blockingFirst()
    }
  }
}
