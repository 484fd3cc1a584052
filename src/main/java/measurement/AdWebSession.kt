package measurement

import android.webkit.WebView

/**
 * A measurement session of an ad shown in a WebView: it tells the ad's page when the ad loaded,
 * was seen and ended (the page's `adSession` events), and keeps what it told.
 */
class AdWebSession private constructor(private val webView: WebView) {
  val events = mutableListOf<String>()

  fun trackLoaded() = send("loaded")

  fun trackImpression() = send("impression")

  fun recordImpression() = trackImpression()

  fun finish() = send("finished")

  private fun send(event: String) {
    if ("finished" in events) return
    events += event
    webView.evaluateJavascript("window.dispatchEvent(new Event('adSession.$event'))", null)
  }

  companion object {
    @JvmStatic
    fun create(webView: WebView): AdWebSession? = AdWebSession(webView).apply { send("started") }
  }
}
