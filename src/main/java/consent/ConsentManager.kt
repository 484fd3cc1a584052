package consent

import rx.EventBus

/** The user's consent to personalised ads: the app asks for none, so it is never awaited. */
object ConsentManager {
  private val consentReady = EventBus<Any>()

  fun isWaitingForConsent(): Boolean = false

  /** Posts when the consent status becomes known. */
  fun getConsentReady(): EventBus<Any> = consentReady
}
