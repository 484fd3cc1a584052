package core

import flipboard.service.FlipboardApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The user's settings for magazines, kept on the server: whether they get notifications about
 * one, by its auth target.
 */
class CoreMagazineRepository {
  /** Off when the server cannot be reached. */
  suspend fun isNotificationsEnabled(authTarget: String): Boolean = withContext(Dispatchers.IO) {
    runCatching { FlipboardApp.getInstance().getApiClient().api().fetchMagazineNotifications(authTarget).blockingFirst().result }.getOrNull() == true
  }

  /** Whether the server took the setting. */
  suspend fun setNotificationsEnabled(enabled: Boolean, authTargets: List<String>): Boolean = withContext(Dispatchers.IO) {
    runCatching { FlipboardApp.getInstance().getApiClient().api().updateMagazineNotifications(enabled, authTargets).blockingFirst().success }.getOrNull() == true
  }
}
