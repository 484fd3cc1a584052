// Stand-in for the app's content server: a small working HTTP server on this machine that answers
// the API calls the app makes, on in-memory state seeded from a JSON data file
// (sample-data.json beside this file), and the pictures the data names. Sign-in is a plain stand-in:
// it accepts the account given.
package apiserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import javax.imageio.ImageIO

/** The server's state: its accounts, their magazines and the sections with their items. */
class ServerData(
  val users: MutableList<UserRecord> = mutableListOf(),
  val magazines: MutableList<MagazineRecord> = mutableListOf(),
  val sections: MutableList<SectionRecord> = mutableListOf(),
  /** By user id: the sections each user follows, their home favorites, the magazines they get notifications about. */
  val follows: MutableMap<String, MutableList<String>> = mutableMapOf(),
  val favorites: MutableMap<String, MutableList<String>> = mutableMapOf(),
  val magazineNotifications: MutableMap<String, MutableList<String>> = mutableMapOf(),
  /** By user id: the users each follows; and the reports users sent. */
  val followedUsers: MutableMap<String, MutableList<String>> = mutableMapOf(),
  val flags: MutableList<Map<String, String?>> = mutableListOf(),
  /** By user id: the items each bookmarked, what each muted, the items each marked unread. */
  val bookmarks: MutableMap<String, MutableList<String>> = mutableMapOf(),
  val mutes: MutableMap<String, MutableList<String>> = mutableMapOf(),
  val unread: MutableMap<String, MutableList<String>> = mutableMapOf(),
  /** The "less like this" choices users sent. */
  val negativePreferences: MutableList<Map<String, String?>> = mutableListOf(),
  /** By item id: its comments and likes, oldest first. */
  val commentary: MutableMap<String, MutableList<CommentaryRecord>> = mutableMapOf(),
  /** By user id: the users each blocks. */
  val blockedUsers: MutableMap<String, MutableList<String>> = mutableMapOf(),
  /** The in-app messages the server holds, as the app reads them. */
  val userComms: MutableList<JsonObject> = mutableListOf(),
  /** By section id: the ads the server places in its feed; by brand-safety id: its keys; the ad tracking calls received. */
  val ads: MutableMap<String, MutableList<JsonObject>> = mutableMapOf(),
  val brandSafety: MutableMap<String, List<String>> = mutableMapOf(),
  val adEvents: MutableList<Map<String, String?>> = mutableListOf(),
)

class UserRecord(
  val uid: String,
  val username: String,
  var name: String? = null,
  var email: String? = null,
  var image: String? = null,
  var emailConfirmed: Boolean = true,
  var verificationEmailsSent: Int = 0,
  /** The account's service when it is not the app's own ("activity": a fediverse account), and its profile. */
  var service: String? = null,
  var url: String? = null,
  /** The other services the account is connected to ("activity": it has a fediverse profile). */
  var services: List<String>? = null,
)

class MagazineRecord(
  val remoteid: String,
  val magazineTarget: String,
  val ownerid: String,
  var title: String,
  var description: String? = null,
  var imageURL: String? = null,
  val items: MutableList<JsonObject> = mutableListOf(),
  val contributors: MutableList<String> = mutableListOf(),
  var pinnedItem: String? = null,
  var coverItem: String? = null,
)

class SectionRecord(
  val remoteid: String,
  var title: String,
  var feedType: String? = null,
  val items: MutableList<JsonObject> = mutableListOf(),
  /** A line about the section (an RSS feed's: its address), its picture, and a board's custom feed. */
  var description: String? = null,
  var imageURL: String? = null,
  var board: BoardRecord? = null,
  /** Whether the user may choose what it shows, whether following it needs an account, and how its ads are served. */
  var supportsPersonalization: Boolean = false,
  var requiresAccountToFollow: Boolean = false,
  var adHints: JsonObject? = null,
)

/** One call: its path (without the trailing user id), query and form fields, body and caller. */
class Call(val path: String, val uid: String, val query: Map<String, List<String>>, val form: Map<String, List<String>>, val body: ByteArray) {
  fun param(name: String): String? = form[name]?.firstOrNull() ?: query[name]?.firstOrNull()
  fun params(name: String): List<String> = form[name] ?: query[name] ?: emptyList()
}

class ApiServer(dataFile: File) {
  val gson = GsonBuilder().serializeNulls().create()
  private val routes = mutableListOf<Triple<String, String, (Call) -> Any>>()
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  /** The data names its pictures by a path on this server ("/pictures/<name>.png"), which gets the server's address. */
  val data: ServerData = gson.fromJson(dataFile.readText().replace("\"/pictures/", "\"${url}pictures/"), ServerData::class.java)
  private var nextId = 1

  /** The base URL the app's `server_url` setting takes. */
  val url: String get() = "http://localhost:${server.address.port}/"

  init {
    installAccountRoutes()
    installPictureRoutes()
    installFlipRoutes()
    installFollowRoutes()
    installMentionRoutes()
    installItemMenuRoutes()
    installCommentaryRoutes()
    installCustomFeedRoutes()
    installUserCommsRoutes()
    installHomeRoutes()
    installSectionRoutes()
    installAdRoutes()
    server.createContext("/") { exchange -> exchange.use { answer(it) } }
  }

  fun start(): ApiServer = apply { server.start() }

  fun stop() = server.stop(0)

  /** Answers calls to [path] (and to [path]/{uid}) made with [method]. */
  fun route(method: String, path: String, handler: (Call) -> Any) {
    routes += Triple(method, path, handler)
  }

  fun newId(): Int = synchronized(this) { nextId++ }

  fun user(uid: String): UserRecord? = data.users.find { it.uid == uid }

  private fun answer(exchange: HttpExchange) {
    val path = exchange.requestURI.rawPath.trim('/')
    val (method, prefix, handler) = routes.find { (method, prefix) ->
      method == exchange.requestMethod && (path == prefix || path.startsWith("$prefix/"))
    } ?: return exchange.sendResponseHeaders(404, -1)
    val body = exchange.requestBody.readBytes()
    val isForm = exchange.requestHeaders.getFirst("Content-Type")?.startsWith("application/x-www-form-urlencoded") == true
    val call = Call(
      prefix,
      path.removePrefix(prefix).trim('/'),
      decode(exchange.requestURI.rawQuery),
      if (isForm) decode(String(body)) else emptyMap(),
      body,
    )
    val result = synchronized(this) { handler(call) }
    val bytes = if (result is ByteArray) result else gson.toJson(result).toByteArray()
    val type = if (path.startsWith("pictures/")) "image/png" else "application/octet-stream"
    exchange.responseHeaders.add("Content-Type", if (result is ByteArray) type else "application/json")
    exchange.sendResponseHeaders(200, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }

  private fun decode(encoded: String?): Map<String, List<String>> =
    encoded.orEmpty().split('&').filter { it.isNotEmpty() }.groupBy(
      { URLDecoder.decode(it.substringBefore('='), "UTF-8") },
      { URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") },
    )
}

/** A failed action, as the server reports one. */
fun failure(code: String) = mapOf("success" to false, "errorcode" to code)

fun ApiServer.userInfo(user: UserRecord) = mapOf(
  "success" to true, "uid" to user.uid, "username" to user.username, "name" to user.name,
  "email" to user.email, "image" to user.image, "emailConfirmed" to user.emailConfirmed, "services" to user.services,
)

/** The profile of [user], as a section link. */
fun profileLink(user: UserRecord) = mapOf(
  "remoteid" to "${user.service ?: "flipboard"}/user%2F${user.uid}", "title" to (user.name ?: user.username), "feedType" to "profile",
  "userID" to user.uid, "username" to user.username, "service" to (user.service ?: "flipboard"),
)

/** The pictures the data names: each a plain PNG of one colour, which its name picks. */
private fun ApiServer.installPictureRoutes() {
  route("GET", "pictures") { call ->
    val image = BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB)
    image.setRGB(0, 0, 160, 120, IntArray(160 * 120) { Color.HSBtoRGB((call.uid.hashCode() and 0xFF) / 256f, 0.45f, 0.75f) }, 0, 160)
    ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
  }
}

/** Sign-in, the account, and its e-mail address. */
private fun ApiServer.installAccountRoutes() {
  route("POST", "v1/flipboard/login") { call ->
    val username = call.param("username").orEmpty()
    val user = data.users.find { it.username == username }
      ?: UserRecord((1000 + newId()).toString(), username, name = username).also { data.users += it }
    userInfo(user)
  }
  route("GET", "v1/flipboard/userInfo") { call -> user(call.uid)?.let(::userInfo) ?: failure("no_such_user") }
  route("POST", "v1/flipboard/updateEmail") { call ->
    val user = user(call.uid) ?: return@route failure("no_such_user")
    user.email = call.param("email")
    user.verificationEmailsSent++
    mapOf("success" to true, "result" to user.email)
  }
}
