package app.ads

import com.google.firebase.crashlytics.FirebaseCrashlytics
import util.AccountEvents

/**
 * Records a non-fatal [throwable] in Crashlytics, with optional extra info and the foreground state.
 */
fun logNonFatal(throwable: Throwable, extraInfo: String? = null) {
  FirebaseCrashlytics.getInstance().apply {
    // Keys are set before recordException so they go with this report. extraInfo is set only when
    // not null.
    extraInfo?.let { setCustomKey("extraInfo", extraInfo) }
    setCustomKey("is_in_foreground", AccountEvents.isInForeground())
    recordException(throwable)
  }
}
