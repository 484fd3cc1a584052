// Stand-in server routes (see ApiServer.kt): the user's sections and home carousel favorites (kept
// in ServerData.follows and favorites, as FollowRoutes.kt changes them), the topics suggested for
// boards, and boards made from a topic; a section's record, which its feed (SectionRoutes.kt) sends too.
package apiserver

/** The person whose profile [id] is, named by user id (`<service>/user%2F<uid>`) or by username (`<service>/username%2F<name>`). */
fun ApiServer.person(id: String): UserRecord? =
  user(id.substringAfter("/user%2F", "")) ?: data.users.find { it.username == id.substringAfter("/username%2F", "") }

/**
 * A section as the app reads it: a magazine with its owner and contributors, a board with its id, a person's profile, a
 * topic with the count of users following it.
 */
fun ApiServer.section(id: String, viewer: String): Map<String, Any?> {
  val magazine = data.magazines.find { it.remoteid == id }
  val section = data.sections.find { it.remoteid == id }
  val person = person(id)
  val author = magazine?.let { user(it.ownerid) } ?: person
  return mapOf(
    "remoteid" to id, "service" to (person?.service ?: "flipboard"),
    "title" to (section?.title ?: magazine?.title ?: person?.name ?: id), "imageURL" to (section?.imageURL ?: magazine?.imageURL ?: person?.image),
    "feedType" to (section?.feedType ?: if (magazine != null) "magazine" else if (person != null) "profile" else null),
    "sectionInfo" to mapOf("description" to (section?.description ?: magazine?.description)),
    "authorUserId" to author?.uid, "boardId" to section?.takeIf { it.board != null }?.let(::boardId),
    "supportsPersonalization" to section?.supportsPersonalization, "requiresAccountToFollow" to section?.requiresAccountToFollow,
    "blocked" to (person != null && person.uid in data.blockedUsers[viewer].orEmpty()),
    "magazineContributors" to magazine?.contributors?.mapNotNull(::contributor),
    "metrics" to if (section?.feedType == "topic") mapOf("follower" to data.follows.values.count { id in it }.toString()) else null,
    "meta" to mapOf(
      "magazineTarget" to magazine?.magazineTarget, "adHints" to section?.adHints, "authorDisplayName" to author?.name,
      "authorUsername" to author?.username, "authorImage" to author?.image?.let { mapOf("largeURL" to it) },
      "profileSectionLink" to author?.let(::profileLink),
    ),
  )
}

internal fun ApiServer.installHomeRoutes() {
  fun list(map: MutableMap<String, MutableList<String>>, uid: String) = map.getOrPut(uid) { mutableListOf() }
  route("GET", "v1/social/getState") { call ->
    if (user(call.uid) == null) return@route failure("no_such_user")
    mapOf("success" to true, "sections" to list(data.follows, call.uid).map { section(it, call.uid) })
  }
  route("GET", "v1/userstate/getCarouselFavorites") { call ->
    if (user(call.uid) == null) return@route failure("no_such_user")
    mapOf("success" to true, "favorites" to list(data.favorites, call.uid).map { section(it, call.uid) })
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
