package webview

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * A web view that loads [url] and reports each page it navigates to: [onUrlFieldChanged] when a
 * page starts, [onUrlFieldSubmitted] when it has loaded.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun UrlWebView(
  url: String,
  onWebViewCreated: (WebView) -> Unit,
  onUrlFieldChanged: (String?) -> Unit,
  onUrlFieldSubmitted: (String?) -> Unit,
) {
  AndroidView(
    factory = { context ->
      WebView(context).apply {
        settings.javaScriptEnabled = true
        webViewClient = object : WebViewClient() {
          override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) = onUrlFieldChanged(url)
          override fun onPageFinished(view: WebView, url: String?) = onUrlFieldSubmitted(url)
        }
        onWebViewCreated(this)
      }
    },
    modifier = Modifier,
    update = { if (it.url != url) it.loadUrl(url) },
  )
}
