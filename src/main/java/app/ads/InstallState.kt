package app.ads

import flipboard.service.FlipboardApp

object InstallState {
  /** An existing user: the app was updated over an earlier install rather than freshly installed. */
  fun isExistingUser(): Boolean {
    val app = FlipboardApp.getInstance()
    val info = app.packageManager.getPackageInfo(app.packageName, 0)
    return info.lastUpdateTime > info.firstInstallTime
  }
}
