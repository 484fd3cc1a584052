// Stand-in server routes (see ApiServer.kt): the search for accounts to mention in comments and
// captions.
package apiserver

internal fun ApiServer.installMentionRoutes() {
  route("GET", "v1/social/userSearch") { call ->
    val query = call.param("q").orEmpty()
    val found = data.users.filter { user ->
      user.service == call.param("service") &&
        (user.username.contains(query, ignoreCase = true) || user.name.orEmpty().contains(query, ignoreCase = true))
    }
    mapOf("success" to true, "result" to found.map {
      mapOf("username" to it.username, "displayName" to (it.name ?: it.username), "service" to it.service, "url" to (it.url ?: "$url@${it.username}"))
    })
  }
}
