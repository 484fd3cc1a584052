// Stand-in server routes (see ApiServer.kt): the search for the sources of custom feeds (topics,
// websites, RSS feeds, magazines, profiles) and the custom feeds, kept as board sections.
package apiserver

/** A board section's custom feed: its owner, sources, filters and ranking; version counts its changes. */
class BoardRecord(
  var ownerid: String = "",
  var version: Int = 1,
  var ranking: String? = null,
  /** The topic a board was made from. */
  var rootTopic: String? = null,
  val subsections: MutableList<String> = mutableListOf(),
  val inclusions: MutableList<String> = mutableListOf(),
  val exclusions: MutableList<String> = mutableListOf(),
)

/** A section as a link: what search results and a board's sources and filters are made of. */
class SourceLink(val remoteid: String, val title: String?, val feedType: String?, val imageURL: String?, val description: String?)

/** Every source the server offers: its sections (boards aside), magazines and accounts (as profiles). */
fun ApiServer.sources(): List<SourceLink> =
  data.sections.filter { it.board == null }.map { SourceLink(it.remoteid, it.title, it.feedType, it.imageURL, it.description) } +
    data.magazines.map { SourceLink(it.remoteid, it.title, "magazine", it.imageURL, it.description) } +
    data.users.filter { it.service == null }.map { SourceLink("flipboard/user%2F${it.uid}", it.name ?: it.username, "profile", it.image, "@${it.username}") }

fun boardId(section: SectionRecord) = "board/" + section.remoteid.substringAfterLast("%2F")

fun ApiServer.board(id: String?): SectionRecord? = data.sections.find { it.board != null && (it.remoteid == id || boardId(it) == id) }

private fun ApiServer.boardJson(section: SectionRecord): Map<String, Any?> {
  val board = section.board!!
  val links = sources()
  val resolve = { ids: List<String> -> ids.map { id -> links.find { it.remoteid == id } ?: SourceLink(id, null, null, null, null) } }
  return mapOf(
    "boardId" to boardId(section), "remoteid" to section.remoteid, "title" to section.title, "description" to section.description,
    "version" to board.version, "ranking" to board.ranking, "subsections" to resolve(board.subsections),
    "inclusions" to resolve(board.inclusions), "exclusions" to resolve(board.exclusions),
  )
}

fun ApiServer.boards(sections: List<SectionRecord>) = mapOf("success" to true, "results" to sections.map { boardJson(it) })

private fun MutableList<String>.change(add: List<String>, remove: List<String>) {
  addAll(add.filter { it !in this })
  removeAll(remove)
}

internal fun ApiServer.installCustomFeedRoutes() {
  route("GET", "v1/social/sectionSearch") { call ->
    val query = call.param("q").orEmpty().trim()
    val found = sources().filter { query.isEmpty() || listOf(it.title, it.description).any { text -> text.orEmpty().contains(query, ignoreCase = true) } }
    mapOf("success" to true, "results" to found)
  }
  route("POST", "v1/flipboard/createBoard") { call ->
    val title = call.param("title")
    if (user(call.uid) == null || title.isNullOrBlank()) return@route failure("cannot_create")
    val section = SectionRecord("flipboard/board%2F${newId()}", title, "board", description = call.param("description"))
    section.board = BoardRecord(call.uid, subsections = call.params("addSection").distinct().toMutableList())
    data.sections += section
    boards(listOf(section))
  }
  route("GET", "v1/flipboard/updateBoard") { call ->
    val section = board(call.param("boardId")) ?: return@route failure("no_such_board")
    val board = section.board!!
    if (board.ownerid != call.uid) return@route failure("not_owner")
    if (call.param("version") != board.version.toString()) return@route failure("version_conflict")
    call.param("title")?.let { section.title = it }
    call.param("description")?.let { section.description = it }
    call.param("ranking")?.let { board.ranking = it }
    board.subsections.change(call.params("addSection"), call.params("removeSection"))
    board.inclusions.change(call.params("addInclusion"), call.params("removeInclusion"))
    board.exclusions.change(call.params("addExclusion"), call.params("removeExclusion"))
    board.version++
    boards(listOf(section))
  }
  route("GET", "v1/flipboard/boards") { call ->
    val ids = call.param("boardIds")?.split(',')
    boards(data.sections.filter { it.board != null && if (ids != null) it.remoteid in ids || boardId(it) in ids else it.board!!.ownerid == call.uid })
  }
}
