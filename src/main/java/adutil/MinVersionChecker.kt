package adutil

import flipboard.service.FlipboardApp

/** Whether this app's version reaches a minimum version that the server set for an ad format. */
object MinVersionChecker {
  /** True when [minVersion] is not set or this version ("4.2.1") is at least it; briefing builds share the app's version. */
  fun isSupported(minVersion: String?, fromBriefing: Boolean): Boolean {
    if (minVersion == null) return true
    val app = FlipboardApp.instance
    val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: "0"
    val have = version.split('.').map { it.toIntOrNull() ?: 0 }
    val need = minVersion.split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(have.size, need.size)) {
      val diff = have.getOrElse(i) { 0 } - need.getOrElse(i) { 0 }
      if (diff != 0) return diff > 0
    }
    return true
  }
}
