// Stand-in server routes (see ApiServer.kt): the actions of an item's menus: bookmark, follow its
// author, report it, mute its source, "less like this", pin, cover and removal in a magazine, and
// marking items unread. Likes are in CommentaryRoutes.kt, boards in CustomFeedRoutes.kt.
package apiserver

internal fun ApiServer.installItemMenuRoutes() {
  fun list(map: MutableMap<String, MutableList<String>>, key: String) = map.getOrPut(key) { mutableListOf() }
  val ok = mapOf("success" to true)

  route("POST", "v1/social/bookmark") { call ->
    if (user(call.uid) == null) return@route failure("no_such_user")
    list(data.bookmarks, call.uid).apply { call.param("oid")?.takeIf { it !in this }?.let(::add) }
    mapOf("success" to true, "result" to call.param("oid"))
  }
  route("DELETE", "v1/social/bookmark") { call ->
    if (list(data.bookmarks, call.uid).remove(call.param("oid"))) mapOf("success" to true, "result" to call.param("oid")) else failure("not_bookmarked")
  }
  route("GET", "v1/social/follow") { call ->
    val ids = call.params("serviceUserid")
    if (user(call.uid) == null || ids.isEmpty() || ids.any { user(it) == null }) return@route failure("no_such_user")
    list(data.followedUsers, call.uid).apply { ids.filter { it !in this }.forEach { add(it) } }
    ok
  }
  route("GET", "v1/social/flagItem") { call ->
    if (user(call.uid) == null) return@route failure("no_such_user")
    data.flags += listOf("type", "oid", "fuid", "section", "url").associateWith { call.param(it) } + ("uid" to call.uid)
    ok
  }
  route("GET", "v1/social/mute") { call ->
    if (user(call.uid) == null || call.param("value") == null) return@route failure("nothing_to_mute")
    list(data.mutes, call.uid).apply { "${call.param("type")}:${call.param("value")}".takeIf { it !in this }?.let(::add) }
    ok
  }
  route("GET", "v1/social/unmute") { call ->
    if (list(data.mutes, call.uid).remove("${call.param("type")}:${call.param("value")}")) ok else failure("not_muted")
  }
  route("POST", "v1/social/markUnread") { call ->
    if (user(call.uid) == null) return@route failure("no_such_user")
    list(data.unread, call.uid).apply { call.params("oid").filter { it !in this }.forEach { add(it) } }
    ok
  }
  route("GET", "v1/flipboard/negativePreferences") { call ->
    if (user(call.uid) == null) return@route failure("no_such_user")
    data.negativePreferences += listOf("type", "entity", "context", "ts", "undo").associateWith { call.param(it) } + ("uid" to call.uid)
    ok
  }
  route("POST", "v1/curator/removeItem") { call ->
    val magazine = data.magazines.find { it.magazineTarget == call.param("target") } ?: return@route failure("no_such_magazine")
    if (call.uid != magazine.ownerid) return@route failure("not_allowed")
    if (magazine.items.removeAll { it["id"]?.asString == call.param("oid") }) ok else failure("no_such_item")
  }
}
