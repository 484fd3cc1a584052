package util

import flipboard.service.FlipboardApp

object UserAgentFormatter {
  /** [userAgent] with the app's name and version added, as ad scripts see it. */
  fun formatFlipboardAndroidUserAgent(userAgent: String): String {
    val app = FlipboardApp.instance
    val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: "0"
    return "$userAgent NewsReaderApp/$version"
  }
}

fun formatFlipboardAndroidUserAgent(userAgent: String): String = UserAgentFormatter.formatFlipboardAndroidUserAgent(userAgent)
