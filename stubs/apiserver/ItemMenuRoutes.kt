// Stand-in server routes (see ApiServer.kt): the actions of an item's menus (likes are in
// CommentaryRoutes.kt): bookmark,
// follow its author, report it, mute its source, "less like this", pin, cover and removal in a
// magazine, the user's boards, and marking items unread.
package apiserver

internal fun ApiServer.installItemMenuRoutes() {
  fun list(map: MutableMap<String, MutableList<String>>, key: String) = map.getOrPut(key) { mutableListOf() }
  fun board(json: BoardRecord) = mapOf(
    "remoteid" to json.remoteid, "boardId" to json.boardId, "title" to json.title, "version" to json.version,
    "subsections" to json.sections.map { id -> mapOf("remoteid" to id, "title" to (data.sections.find { it.remoteid == id }?.title ?: id)) },
  )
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
  route("GET", "v1/flipboard/boards") { call ->
    val ids = call.param("boardIds")?.split(',')
    val boards = data.boards.filter { it.ownerid == call.uid && (ids == null || it.boardId in ids) }
    mapOf("success" to true, "results" to boards.map(::board))
  }
  route("GET", "v1/flipboard/updateBoard") { call ->
    val board = data.boards.find { it.boardId == call.param("boardId") && it.ownerid == call.uid } ?: return@route failure("no_such_board")
    // A change made from an older version of the board is refused.
    if (call.param("version")?.toIntOrNull() != board.version) return@route failure("version_conflict")
    board.sections -= call.params("removeSection").toSet()
    board.sections += call.params("addSection").filter { it !in board.sections }
    board.exclusions += call.params("addExclusion").filter { it !in board.exclusions }
    board.exclusions -= call.params("removeExclusion").toSet()
    board.version++
    mapOf("success" to true, "results" to listOf(board(board)))
  }
}
