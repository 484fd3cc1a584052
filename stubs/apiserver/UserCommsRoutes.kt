// Stand-in server routes (see ApiServer.kt): the in-app messages the server holds, all of them or
// those asked for by id.
package apiserver

internal fun ApiServer.installUserCommsRoutes() {
  route("GET", "v1/users/edu") { call ->
    val ids = call.params("edu_id")
    mapOf("success" to true, "results" to data.userComms.filter { ids.isEmpty() || it.get("id").asString in ids })
  }
}
