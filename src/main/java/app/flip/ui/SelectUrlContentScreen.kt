/*
 * Lets the user find a website by typing an address or search words, browse to it in an embedded
 * web view, and confirm the page that is showing. SelectUrlContentScreen remembers four states:
 * the text in the field, the URL the web view loads, the URL the web view last reported, and the
 * web view itself. It passes these to small helper functions that read or write them. Submitting
 * the field turns the typed text into a page URL through toUrlOrSearch. As the web view navigates,
 * the URL it reports is written back into both the field text and the input text, which turns on
 * the clear and confirm buttons.
 */
package app.flip.ui

import android.annotation.SuppressLint
import android.util.Patterns
import android.view.KeyEvent
import android.webkit.WebView

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Clear
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import buttons.TintedIconButton

import com.flipboard.ui.core.R

import okhttp3.HttpUrl

import webview.UrlWebView

@Composable
internal fun SelectUrlContentScreen(
    onWebsiteSelected: (String) -> Unit,
    onDismissClick: () -> Unit,
) {
    // Stays null until UrlWebView reports creation; it is kept only so clearAll can wipe the
    // browsing history.
    val webView = remember { mutableStateOf<WebView?>(null) }
    // searchQuery is what the text field shows, pageUrl is what the web view loads, and inputText
    // is the normalized URL the web view last reported, which is the value confirmed.
    val searchQuery = remember { mutableStateOf("") }
    val pageUrl = remember { mutableStateOf("") }
    val inputText = remember { mutableStateOf("") }

    val backgroundColor = colorResource(R.color.surface_secondary)

    Column(
        modifier = Modifier.fillMaxSize().background(backgroundColor),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TopBar(
            searchQuery = getSearchQuery(searchQuery),
            inputText = getInputText(inputText),
            onSearch = {
                loadSearchUrl(searchQuery, pageUrl)
            },
            onQueryChanged = {
                onSearchQueryChanged(searchQuery, it)
            },
            onClear = {
                clearAll(searchQuery, pageUrl, inputText, webView)
            },
            onConfirm = {
                notifyWebsiteSelected(onWebsiteSelected, inputText)
            },
            onDismiss = onDismissClick,
        )
        Divider(
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(R.color.divider_tertiary),
            thickness = 1.dp,
        )
        // weight(1f) gives the web view all the height left below the top bar and divider.
        Column(Modifier.fillMaxWidth().weight(1f)) {
            WebViewContainer(
                url = getPageUrl(pageUrl),
                onWebViewCreated = {
                    onWebViewCreated(webView, it)
                },
                onUrlFieldChanged = {
                    onUrlFieldChanged(inputText, searchQuery, it)
                },
                onUrlFieldSubmitted = {
                    onUrlFieldSubmitted(inputText, searchQuery, it)
                },
            )
        }
    }
}

@Composable
private fun TopBar(
    searchQuery: String,
    inputText: String,
    onSearch: () -> Unit,
    onQueryChanged: (String) -> Unit,
    onClear: () -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TintedIconButton(
            Icons.Filled.ArrowBack,
            onDismiss,
            tint = colorResource(R.color.text_primary),
        )
        TextField(
            value = searchQuery,
            onValueChange = onQueryChanged,
            modifier = Modifier
                .focusRequester(focusRequester)
                .weight(1f)
                .onKeyEvent { event ->
                    if (event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                        runAndHideKeyboard(
                            onAction = onSearch,
                            focusManager = focusManager,
                        )
                        // Returning true consumes the Enter event so it is not passed on to other
                        // key handlers.
                        true
                    } else {
                        false
                    }
                },
            colors = TextFieldDefaults.textFieldColors(
                textColor = colorResource(R.color.surface_primary_reverse_emphasis),
                backgroundColor = colorResource(R.color.surface_secondary),
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
            textStyle = TextStyle(
                fontSize = 16.sp,
                lineHeight = 20.sp,
            ),
            keyboardOptions = KeyboardOptions(
                autoCorrect = false,
                imeAction = ImeAction.Search,
            ),
            keyboardActions = KeyboardActions(
                onSearch = {
                    runAndHideKeyboard(
                        onAction = onSearch,
                        focusManager = focusManager,
                    )
                }
            ),
            placeholder = {
                Text(text = stringResource(R.string.select_url_search_hint))
            },
            trailingIcon = {
                AnimatedVisibility(visible = inputText.isNotEmpty()) {
                    TintedIconButton(
                        Icons.Filled.Clear,
                        onClear,
                        tint = colorResource(R.color.text_primary),
                    )
                }
            },
            singleLine = true,
        )
        // Stays disabled until the web view has reported a URL that normalizeUrl did not blank
        // out.
        TintedIconButton(
            Icons.Filled.Check,
            onConfirm,
            enabled = inputText.isNotEmpty(),
            tint = colorResource(R.color.text_primary),
        )
    }

    // The Unit key runs this once, when TopBar first enters composition, so the field gets focus
    // on open but later recompositions don't take focus back.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun WebViewContainer(
    url: String,
    onWebViewCreated: (WebView) -> Unit,
    onUrlFieldChanged: (String?) -> Unit,
    onUrlFieldSubmitted: (String?) -> Unit,
) {
    // The web view is not composed until pageUrl is non-empty, and clearAll setting pageUrl to ""
    // hides it again.
    AnimatedVisibility(visible = url.isNotEmpty()) {
        UrlWebView(
            url,
            onWebViewCreated = onWebViewCreated,
            onUrlFieldChanged = onUrlFieldChanged,
            onUrlFieldSubmitted = onUrlFieldSubmitted,
        )
    }
}

private fun runAndHideKeyboard(
    onAction: () -> Unit,
    focusManager: FocusManager,
) {
    // The action runs before focus is cleared, so it still sees the field's current text.
    onAction()
    focusManager.clearFocus()
}

private fun loadSearchUrl(searchQuery: MutableState<String>, pageUrl: MutableState<String>) {
    setPageUrl(pageUrl, toUrlOrSearch(getSearchQuery(searchQuery)))
}

private fun onSearchQueryChanged(state: MutableState<String>, value: String) {
    setSearchQuery(state, value)
}

private fun clearAll(
    searchQuery: MutableState<String>,
    pageUrl: MutableState<String>,
    inputText: MutableState<String>,
    webView: MutableState<WebView?>,
) {
    setSearchQuery(searchQuery, "")
    setPageUrl(pageUrl, "")
    setInputText(inputText, "")
    // The safe call skips history clearing if the web view was never created.
    getWebView(webView)?.clearHistory()
}

private fun notifyWebsiteSelected(onWebsiteSelected: (String) -> Unit, inputText: MutableState<String>) {
    onWebsiteSelected(getInputText(inputText))
}

private fun onWebViewCreated(state: MutableState<WebView?>, view: WebView) {
    setWebView(state, view)
}

/**
 * The reported URL overwrites what the user typed, so the field always shows the page actually
 * loaded.
 */
private fun onUrlFieldChanged(inputText: MutableState<String>, searchQuery: MutableState<String>, url: String?) {
    val normalizedUrl = normalizeUrl(url)
    setInputText(inputText, normalizedUrl)
    setSearchQuery(searchQuery, normalizedUrl)
}

/**
 * Applies the same update as onUrlFieldChanged, for URLs the web view reports as submitted.
 */
private fun onUrlFieldSubmitted(inputText: MutableState<String>, searchQuery: MutableState<String>, url: String?) {
    val normalizedUrl = normalizeUrl(url)
    setInputText(inputText, normalizedUrl)
    setSearchQuery(searchQuery, normalizedUrl)
}

/**
 * Null, empty and about:blank all become "", so a blank page leaves the confirm and clear buttons
 * off.
 */
private fun normalizeUrl(url: String?): String {
    return if (url.isNullOrEmpty() || url == "about:blank") {
        ""
    } else {
        url
    }
}

private fun toUrlOrSearch(currentSearchText: String): String {
    val input = currentSearchText.trim()
    val url = if (!input.contains("://")) "https://$input" else input
    return if (Patterns.WEB_URL.matcher(url).let { it.find() && it.group() == url }) {
        url
    } else {
        // HttpUrl.Builder percent-encodes the query, so spaces and symbols in the search words
        // give a valid URL.
        HttpUrl.Builder()
            .scheme("https")
            .host("www.google.com")
            .addPathSegment("search")
            .addQueryParameter("q", input)
            .build()
            .toString()
    }
}

/**
 * Plain reads and writes of the state value. Any composable that reads these values is recomposed
 * after a write.
 */
private fun getSearchQuery(state: MutableState<String>): String = state.value

private fun setSearchQuery(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getInputText(state: MutableState<String>): String = state.value

private fun setInputText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getPageUrl(state: MutableState<String>): String = state.value

private fun setPageUrl(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getWebView(state: MutableState<WebView?>): WebView? = state.value

private fun setWebView(state: MutableState<WebView?>, value: WebView) {
    state.value = value
}
