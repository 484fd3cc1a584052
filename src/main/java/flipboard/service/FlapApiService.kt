package flipboard.service

import flipboard.core.R

/** The server's settings for the app: where its legal pages are. */
object FlapApiService {
  class Config(val copyrightUrl: String?, val trademarkUrl: String?)

  fun getConfig(): Config {
    val app = FlipboardApp.getInstance()
    val server = app.getPreferences().getString(FlipboardApp.SERVER_URL, null) ?: app.getString(R.string.default_server_url)
    return Config("${server}legal/copyright", "${server}legal/trademark")
  }
}
