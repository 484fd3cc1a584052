// Stand-in server routes (see ApiServer.kt): magazines, and flipping links and images into them.
package apiserver

import com.google.gson.JsonObject

fun ApiServer.magazineJson(magazine: MagazineRecord) = mapOf(
  "remoteid" to magazine.remoteid, "magazineTarget" to magazine.magazineTarget,
  "title" to magazine.title, "imageURL" to magazine.imageURL,
)

internal fun ApiServer.installFlipRoutes() {
  val uploads = mutableMapOf<String, ByteArray>()
  route("GET", "v1/curator/magazines") { call ->
    val owner = call.param("ownerid") ?: call.uid
    mapOf("magazines" to data.magazines.filter { it.ownerid == owner }.map(::magazineJson))
  }
  route("POST", "v1/curator/createMagazine") { call ->
    val title = call.param("title")
    if (user(call.uid) == null || title.isNullOrBlank()) return@route failure("cannot_create")
    val id = newId()
    val magazine = MagazineRecord("flipboard/magazine%2F$id", "magazine/$id", call.uid, title, call.param("description"))
    data.magazines += magazine
    mapOf("success" to true, "magazine" to magazineJson(magazine))
  }
  route("POST", "v1/flipboard/uploadImage") { call ->
    val name = "uploads/${newId()}.jpg"
    uploads[name] = call.body
    mapOf("success" to true, "result" to "${url}$name")
  }
  route("GET", "uploads") { call -> uploads["uploads/${call.uid}"] ?: failure("not_found") }
  route("POST", "v1/social/shareWithComment") { call ->
    val user = user(call.uid) ?: return@route failure("no_such_user")
    if (!user.emailConfirmed) return@route failure("email_not_confirmed")
    val magazine = data.magazines.find { it.magazineTarget == call.param("target") && it.ownerid == user.uid }
      ?: return@route failure("no_such_magazine")
    val url = call.param("url") ?: return@route failure("nothing_to_flip")
    val item = JsonObject().apply {
      addProperty("id", "flip-${newId()}")
      addProperty("type", if (url.contains("/uploads/")) "image" else "post")
      addProperty("sourceURL", url)
      addProperty("text", call.param("text"))
      addProperty("refersTo", call.param("oid"))
      addProperty("authorDisplayName", user.name)
      addProperty("dateCreated", System.currentTimeMillis())
    }
    magazine.items.add(0, item)
    mapOf("success" to true, "result" to item["id"].asString)
  }
}
