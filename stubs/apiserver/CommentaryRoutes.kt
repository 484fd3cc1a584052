// Stand-in server routes (see ApiServer.kt): the commentary of items (comments, replies, likes, and
// the flips of an item into magazines), unfollowing, blocking and unblocking users (follows and reports are in ItemMenuRoutes.kt).
package apiserver

import com.google.gson.JsonObject

/** A comment (a reply with [parent]) or a like of an item, and the usernames the comment mentions. */
class CommentaryRecord(
  val id: String = "",
  val type: String = "comment",
  val userid: String = "",
  val text: String? = null,
  val parent: String? = null,
  val mentions: List<String> = emptyList(),
)

/** Words that make the server ask whether a comment should really be posted. */
private val HURTFUL_WORDS = listOf("idiot", "stupid", "moron")

internal fun ApiServer.installCommentaryRoutes() {
  fun records(itemId: String?) = data.commentary.getOrPut(itemId.orEmpty()) { mutableListOf() }
  fun follows(uid: String) = data.followedUsers.getOrPut(uid) { mutableListOf() }
  fun profileLink(user: UserRecord, title: String?) = mapOf("remoteid" to "flipboard/user%2F${user.uid}", "title" to title, "feedType" to "profile")
  fun commentaryJson(viewer: String, record: CommentaryRecord): Map<String, Any?>? {
    val author = user(record.userid) ?: return null
    val mentioned = record.mentions.mapNotNull { name -> data.users.find { it.username == name } }
    return mapOf(
      "id" to record.id, "type" to record.type, "userid" to author.uid, "authorDisplayName" to (author.name ?: author.username),
      "authorImage" to author.image?.let { mapOf("largeURL" to it) }, "service" to (author.service ?: "flipboard"), "url" to author.url,
      "text" to record.text, "parent" to record.parent, "authorFollowed" to (author.uid in follows(viewer)),
      "sectionLinks" to listOf(profileLink(author, author.name)) + mentioned.map { profileLink(it, "@${it.username}") },
    )
  }
  val ok = mapOf("success" to true)

  route("GET", "v1/social/commentary") { call ->
    val blocked = data.blockedUsers[call.uid].orEmpty()
    mapOf("success" to true, "items" to call.params("oid").map { oid ->
      // An item's flips are the magazine items that refer to it.
      val flips = data.magazines.flatMap { magazine ->
        magazine.items.filter { it.string("refersTo") == oid }.map { CommentaryRecord(it.string("id").orEmpty(), "share", magazine.ownerid) }
      }
      mapOf("id" to oid, "commentary" to (records(oid) + flips).filter { it.userid !in blocked }.mapNotNull { commentaryJson(call.uid, it) })
    })
  }
  route("POST", "v1/social/reply") { call ->
    val user = user(call.uid) ?: return@route failure("no_such_user")
    val text = call.param("text")?.takeIf { it.isNotBlank() } ?: return@route failure("empty_comment")
    val hurtful = HURTFUL_WORDS.filter { text.contains(it, ignoreCase = true) }
    if (hurtful.isNotEmpty() && call.param("force") != "true") return@route failure("toxic_comment") + ("errormessage" to hurtful.joinToString())
    val comments = records(call.param("oid") ?: return@route failure("no_item"))
    val parent = call.param("parent")
    if (parent != null && comments.none { it.id == parent && it.type == "comment" }) return@route failure("no_such_comment")
    val mentions = call.params("link").map { gson.fromJson(it, JsonObject::class.java).string("userid").orEmpty() }
    val comment = CommentaryRecord("comment-${newId()}", "comment", user.uid, text, parent, mentions)
    comments += comment
    mapOf("success" to true, "result" to mapOf("id" to comment.id))
  }
  route("POST", "v1/social/replyRemove") { call ->
    val comments = records(call.param("target"))
    val comment = comments.find { it.id == call.param("oid") && it.type == "comment" } ?: return@route failure("no_such_comment")
    if (comment.userid != call.uid) return@route failure("not_allowed")
    comments -= comment
    mapOf("success" to true, "result" to mapOf("id" to comment.id))
  }
  route("POST", "v1/social/like") { call ->
    if (user(call.uid) == null) return@route failure("no_such_user")
    val commentary = records(call.param("oid") ?: return@route failure("no_item"))
    if (commentary.none { it.type == "like" && it.userid == call.uid }) commentary += CommentaryRecord("like-${newId()}", "like", call.uid)
    ok
  }
  route("POST", "v1/social/unlike") { call ->
    if (records(call.param("oid")).removeAll { it.type == "like" && it.userid == call.uid }) ok else failure("not_liked")
  }
  route("GET", "v1/social/unfollow") { call ->
    if (follows(call.uid).removeAll(call.params("serviceUserid").toSet())) ok else failure("not_following")
  }
  route("GET", "v1/social/block") { call ->
    val ids = call.params("serviceUserid")
    if (user(call.uid) == null || ids.isEmpty() || ids.any { user(it) == null }) return@route failure("no_such_user")
    data.blockedUsers.getOrPut(call.uid) { mutableListOf() }.apply { ids.filter { it !in this }.forEach { add(it) } }
    ok
  }
  route("GET", "v1/social/unblock") { call ->
    if (data.blockedUsers[call.uid]?.removeAll(call.params("serviceUserid").toSet()) == true) ok else failure("not_blocked")
  }
}

internal fun JsonObject.string(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString
