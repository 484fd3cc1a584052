package app.ads

import com.google.firebase.crashlytics.FirebaseCrashlytics
import common.AccountEvents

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

/**
 * The crash reporter as Java and Kotlin callers name it; every report goes to [logNonFatal].
 */
object CrashReporter {
  @JvmStatic
  @JvmOverloads
  fun logNonFatal(throwable: Throwable, extraInfo: String? = null) = app.ads.logNonFatal(throwable, extraInfo)

  @JvmStatic
  fun reportError(throwable: Throwable) = app.ads.logNonFatal(throwable)

  @JvmStatic
  fun report(throwable: Throwable, extraInfo: String?) = app.ads.logNonFatal(throwable, extraInfo)
}
