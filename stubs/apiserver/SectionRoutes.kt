// Stand-in for the server's feed of a section: the section's record and the items of a section (or of
// a magazine, its pinned item marked, or a person's profile) that the section page shows, fetched afresh
// on each load and pull-to-refresh, without the items of the domains and authors the user muted or the
// users they block.
package apiserver

/** A section's feed: POST v1/users/updateFeed?sections=<id>&nostream=1 answers its record and its items in one page. */
internal fun ApiServer.installSectionRoutes() {
  route("POST", "v1/users/updateFeed") { call ->
    val requested = call.param("sections")?.substringBefore(',') ?: return@route failure("no_section")
    // a profile named by username (or under another service) is the person's own profile
    val person = person(requested)
    val sectionId = person?.let { profileLink(it).getValue("remoteid") } ?: requested
    val magazine = data.magazines.find { it.remoteid == sectionId }
    val items = data.sections.find { it.remoteid == sectionId }?.items
      ?: magazine?.items?.map { if (it.string("id") == magazine.pinnedItem) it.deepCopy().apply { addProperty("pinned", true) } else it }
      ?: person?.let { emptyList() }
      ?: return@route failure("no_such_section")
    val mutes = data.mutes[call.uid].orEmpty()
    val blocked = data.blockedUsers[call.uid].orEmpty()
    val shown = items.filter { item ->
      val author = item.string("userid") ?: item.getAsJsonObject("authorSectionLink")?.string("userID")
      listOf("domain:${item.string("sourceDomain")}", "user:$author", "user:${item.string("authorUsername")}").none { it in mutes } && author !in blocked
    }
    mapOf("success" to true, "section" to section(sectionId, call.uid), "stream" to shown, "pageKey" to null)
  }
}
