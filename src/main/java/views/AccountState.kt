package views

import flipboard.service.FlipboardApp

object AccountState {
  /** Signing in is needed before what needs an account: the user has none yet. */
  fun requiresLogin(): Boolean = FlipboardApp.getInstance().currentUser().isAnonymous
}
