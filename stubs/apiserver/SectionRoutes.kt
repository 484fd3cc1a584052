// Stand-in for the server's feed of a section: the items of a section (or of a magazine) that the
// section page shows, fetched afresh on each load and pull-to-refresh.
package apiserver

/** A section's feed: POST v1/users/updateFeed?sections=<id>&nostream=1 answers its items in one page. */
internal fun ApiServer.installSectionRoutes() {
  route("POST", "v1/users/updateFeed") { call ->
    val sectionId = call.param("sections")?.substringBefore(',') ?: return@route failure("no_section")
    val items = data.sections.find { it.remoteid == sectionId }?.items
      ?: data.magazines.find { it.remoteid == sectionId }?.items
      ?: return@route failure("no_such_section")
    mapOf("success" to true, "stream" to items, "pageKey" to null)
  }
}
