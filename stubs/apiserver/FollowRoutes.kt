// Stand-in server routes (see ApiServer.kt): following sections, home favorites, and magazines'
// info, contributors, editing and notifications.
package apiserver

/** A magazine's contributor, as the app reads one. */
fun ApiServer.contributor(uid: String) = user(uid)?.let {
  mapOf(
    "id" to "contributor-${it.uid}", "userid" to it.uid, "authorDisplayName" to it.name, "service" to "flipboard",
    "sectionLinks" to listOf(profileLink(it)),
  )
}

internal fun ApiServer.installFollowRoutes() {
  fun list(map: MutableMap<String, MutableList<String>>, uid: String) = map.getOrPut(uid) { mutableListOf() }
  fun magazine(call: Call, param: String = "target") = data.magazines.find { it.magazineTarget == call.param(param) }
  val ok = mapOf("success" to true)

  route("POST", "v1/userstate/followSection") { call ->
    val id = call.param("sectionid")
    if (user(call.uid) == null || id == null) return@route failure("cannot_follow")
    if (data.sections.none { it.remoteid == id }) data.sections += SectionRecord(id, call.param("title") ?: id, call.param("feedType"))
    list(data.follows, call.uid).apply { if (id !in this) add(id) }
    ok
  }
  route("POST", "v1/userstate/unfollowSection") { call ->
    if (list(data.follows, call.uid).remove(call.param("sectionid"))) ok else failure("not_following")
  }
  route("POST", "v1/userstate/addCarouselFavorites") { call ->
    if (user(call.uid) == null) return@route failure("no_such_user")
    val favorites = list(data.favorites, call.uid)
    (call.params("sections") + call.params("sectionId")).filter { it !in favorites }.forEach { favorites += it }
    ok
  }
  route("GET", "v1/curator/magazineInfo") { call ->
    val magazine = magazine(call) ?: return@route failure("no_such_magazine")
    mapOf("success" to true, "result" to mapOf("title" to magazine.title, "description" to magazine.description, "image" to mapOf("image" to magazine.imageURL)))
  }
  route("GET", "v1/curator/magazineContributors") { call ->
    mapOf("items" to magazine(call, "sectionid")?.contributors.orEmpty().mapNotNull(::contributor))
  }
  route("POST", "v1/curator/removeContributor") { call ->
    val magazine = magazine(call) ?: return@route failure("no_such_magazine")
    val contributor = call.param("contributorid")
    // The owner removes anyone; a contributor only themselves (leaving).
    if (call.uid != magazine.ownerid && call.uid != contributor) return@route failure("not_allowed")
    if (!magazine.contributors.remove(contributor)) return@route failure("not_a_contributor")
    mapOf("success" to true, "result" to mapOf("contributorid" to contributor))
  }
  route("GET", "v1/curator/editMagazine") { call ->
    val magazine = magazine(call) ?: return@route failure("no_such_magazine")
    if (call.uid != magazine.ownerid) return@route failure("not_allowed")
    val settings = call.params("key").zip(call.params("value")).toMap()
    settings["title"]?.let { magazine.title = it }
    settings["description"]?.let { magazine.description = it }
    settings["magazinePinnedItem"]?.let { magazine.pinnedItem = it.ifEmpty { null } }
    settings["magazineCoverItem"]?.let { magazine.coverItem = it }
    ok
  }
  route("GET", "v1/users/magazineNotifications") { call ->
    mapOf("success" to true, "result" to (call.param("target") in list(data.magazineNotifications, call.uid)))
  }
  route("POST", "v1/users/magazineNotifications") { call ->
    val targets = list(data.magazineNotifications, call.uid)
    targets -= call.params("target").toSet()
    if (call.param("enabled") == "true") targets += call.params("target")
    ok
  }
}
