package flipboard.mraid

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

/**
 * Shows an MRAID ad: the ad's script runs in a WebView beside a small `mraid` object, whose calls
 * (open, expand, close, playVideo) come back to the native features the host set. Links the ad
 * opens go the same way: tel: and sms: links to the dialer and messages when supported, others to
 * the browser.
 */
class MraidView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
  enum class Feature { TEL, SMS, CALENDAR, STORE_PICTURE, INLINE_VIDEO }

  enum class NativeFeature { TEL, SMS }

  val webView = WebView(context)

  private var supportedFeatures = emptySet<String>()
  private var openBrowser: (String) -> Unit = {}
  private var callTel: (String) -> Unit = {}
  private var sendSms: (String) -> Unit = {}
  private var playVideo: (String) -> Unit = {}
  private var onLoaded: () -> Unit = {}
  private var onExpanded: () -> Unit = {}
  private var onClosed: () -> Unit = {}
  private var collapsedHeight = 0

  /** The MRAID state the ad sees: "loading", "default" or "expanded". */
  var state = "loading"
    private set

  init {
    @SuppressLint("SetJavaScriptEnabled")
    webView.settings.javaScriptEnabled = true
    webView.addJavascriptInterface(Bridge(), "mraidBridge")
    webView.webViewClient = object : WebViewClient() {
      override fun onPageFinished(view: WebView, url: String?) {
        state = "default"
        webView.evaluateJavascript("mraid._ready()", null)
        onLoaded()
      }

      override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        open(request.url.toString())
        return true
      }
    }
    addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
  }

  fun setUserAgentFormatter(formatter: (String) -> String) {
    webView.settings.userAgentString = formatter(webView.settings.userAgentString.orEmpty())
  }

  /** The device features the ad may use (`mraid.supports`), of [Feature] or [NativeFeature]. */
  fun setSupportedFeatures(features: Collection<Enum<*>>) {
    supportedFeatures = features.map { it.name }.toSet()
  }

  fun setMraidNativeFeatureOpenBrowser(action: (String) -> Unit) { openBrowser = action }
  fun setMraidNativeFeatureCallTel(action: (String) -> Unit) { callTel = action }
  fun setMraidNativeFeatureSendSms(action: (String) -> Unit) { sendSms = action }
  fun setMraidNativeFeaturePlayVideo(action: (String) -> Unit) { playVideo = action }
  fun setMraidViewLoaded(action: () -> Unit) { onLoaded = action }
  fun setMraidViewExpanded(action: () -> Unit) { onExpanded = action }
  fun setMraidViewClosed(action: () -> Unit) { onClosed = action }

  /** Runs [script]; a pre-embedded script is a whole page with its own `mraid` object. */
  fun loadScript(script: String, preEmbedded: Boolean) {
    val page = if (preEmbedded) script else "<html><head><meta name=\"viewport\" content=\"width=device-width\">" +
      "<script>$MRAID_JS</script></head><body style=\"margin:0\">$script</body></html>"
    webView.loadDataWithBaseURL("https://localhost/", page, "text/html", "UTF-8", null)
  }

  fun pause() {
    webView.evaluateJavascript("mraid._setViewable(false)", null)
    webView.onPause()
  }

  /** Collapses an expanded ad. */
  fun close() {
    if (state != "expanded") return
    layoutParams = layoutParams.apply { height = collapsedHeight }
    setState("default")
    onClosed()
  }

  private fun expand() {
    if (state != "default") return
    collapsedHeight = layoutParams.height
    layoutParams = layoutParams.apply { height = ViewGroup.LayoutParams.MATCH_PARENT }
    setState("expanded")
    onExpanded()
  }

  private fun setState(newState: String) {
    state = newState
    webView.evaluateJavascript("mraid._setState('$newState')", null)
  }

  private fun open(url: String) = when (Uri.parse(url).scheme) {
    "tel" -> if (Feature.TEL.name in supportedFeatures) callTel(url) else Unit
    "sms", "smsto" -> if (Feature.SMS.name in supportedFeatures) sendSms(url) else Unit
    else -> openBrowser(url)
  }

  /** The native side of the ad's `mraid` object; its calls come on a WebView thread. */
  inner class Bridge {
    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun open(url: String) { main.post { this@MraidView.open(url) } }

    @JavascriptInterface
    fun expand() { main.post { this@MraidView.expand() } }

    @JavascriptInterface
    fun close() { main.post { this@MraidView.close() } }

    @JavascriptInterface
    fun playVideo(url: String) { main.post { playVideo.invoke(url) } }

    @JavascriptInterface
    fun supports(feature: String): Boolean = feature.uppercase() in supportedFeatures
  }

  private companion object {
    /** The `mraid` object the ad's script calls. */
    const val MRAID_JS = """
var mraid = (function() {
  var state = 'loading', viewable = true, listeners = {};
  function fire(e, a) { (listeners[e] || []).forEach(function(l) { l.apply(null, a); }); }
  return {
    getVersion: function() { return '2.0'; },
    getState: function() { return state; },
    isViewable: function() { return viewable; },
    addEventListener: function(e, l) { (listeners[e] = listeners[e] || []).push(l); },
    removeEventListener: function(e, l) { listeners[e] = (listeners[e] || []).filter(function(x) { return x !== l; }); },
    open: function(url) { mraidBridge.open(url); },
    expand: function() { mraidBridge.expand(); },
    close: function() { mraidBridge.close(); },
    playVideo: function(url) { mraidBridge.playVideo(url); },
    supports: function(f) { return mraidBridge.supports(f); },
    _ready: function() { state = 'default'; fire('ready', []); },
    _setState: function(s) { state = s; fire('stateChange', [s]); },
    _setViewable: function(v) { viewable = v; fire('viewableChange', [v]); }
  };
})();"""
  }
}
