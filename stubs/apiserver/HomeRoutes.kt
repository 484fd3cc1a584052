// Stand-in server routes (see ApiServer.kt): the user's sections and home carousel favorites (kept
// in ServerData.follows and favorites, as FollowRoutes.kt changes them), the topics suggested for
// boards, and boards made from a topic.
package apiserver

internal fun ApiServer.installHomeRoutes() {
  fun list(map: MutableMap<String, MutableList<String>>, uid: String) = map.getOrPut(uid) { mutableListOf() }
  fun section(id: String): Map<String, Any?> {
    val magazine = data.magazines.find { it.remoteid == id }
    val section = data.sections.find { it.remoteid == id }
    return mapOf(
      "remoteid" to id, "service" to "flipboard",
      "title" to (section?.title ?: magazine?.title ?: id), "imageURL" to (section?.imageURL ?: magazine?.imageURL),
      "feedType" to (section?.feedType ?: if (magazine != null) "magazine" else null),
    )
  }

  route("GET", "v1/social/getState") { call ->
    if (user(call.uid) == null) return@route failure("no_such_user")
    mapOf("success" to true, "sections" to list(data.follows, call.uid).map(::section))
  }
  route("GET", "v1/userstate/getCarouselFavorites") { call ->
    if (user(call.uid) == null) return@route failure("no_such_user")
    mapOf("success" to true, "favorites" to list(data.favorites, call.uid).map(::section))
  }
  route("POST", "v1/userstate/removeCarouselFavorites") { call ->
    if (list(data.favorites, call.uid).removeAll(call.params("sections"))) mapOf("success" to true) else failure("not_a_favorite")
  }
  route("GET", "v1/flipboard/recommendBoards") { call ->
    val made = data.sections.mapNotNull { it.board?.takeIf { board -> board.ownerid == call.uid }?.rootTopic }
    val topics = data.sections.filter { it.feedType == "topic" && it.remoteid !in made }
    mapOf("success" to true, "results" to topics.map { mapOf("remoteid" to it.remoteid, "title" to it.title, "feedType" to "topic", "service" to "flipboard") })
  }
  route("GET", "v1/flipboard/createBoard") { call ->
    val title = call.param("title")
    val topic = call.param("rootTopic")
    if (user(call.uid) == null || title.isNullOrBlank() || topic == null) return@route failure("cannot_create")
    val section = SectionRecord("flipboard/board%2F${newId()}", title, "board")
    section.board = BoardRecord(call.uid, rootTopic = topic, subsections = call.params("addSection").distinct().toMutableList())
    data.sections += section
    boards(listOf(section))
  }
}
