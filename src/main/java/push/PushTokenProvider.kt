package push

import flipboard.service.FlipboardApp

/**
 * The device's push token: the one the push service last handed the app, kept in preferences
 * under "push_token" (none before it has).
 */
object PushTokenProvider {
  fun fetchToken(onToken: (String?) -> Unit) {
    onToken(FlipboardApp.getInstance().getPreferences().getString("push_token", null))
  }
}
