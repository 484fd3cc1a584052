package le

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * A parsed http(s) URL; hands on to OkHttp's HttpUrl.
 */
class v_2 private constructor(private val url: HttpUrl) {
  /** host */
  fun i(): String = url.host

  /** encodedPath */
  fun d(): String = url.encodedPath

  /** queryParameter */
  fun q(name: String): String? = url.queryParameter(name)

  override fun toString(): String = url.toString()

  /** The parser: f parses a URL, or gives null for anything that is not an http(s) URL. */
  object Parser {
    fun f(url: String): v_2? = url.toHttpUrlOrNull()?.let(::v_2)
  }

  companion object {
    @JvmField
    val k = Parser
  }
}
