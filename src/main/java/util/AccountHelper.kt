package util

import flipboard.service.FlipboardApp

/** The state of the user's account. */
object AccountHelper {
  /** True while nobody is signed in: creating things needs an account. */
  fun requiresLogin(): Boolean = FlipboardApp.getInstance().currentUser().isAnonymous

  /** True while nobody is signed in. */
  fun isAnonymous(): Boolean = FlipboardApp.getInstance().currentUser().isAnonymous
}
