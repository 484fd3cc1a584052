// Stand-in server routes (see ApiServer.kt): the ads placed in a section's feed, the collections
// promoted ads show, brand-safety keys, and the tracking calls ads make (kept in data.adEvents).
package apiserver

internal fun ApiServer.installAdRoutes() {
  route("GET", "v1/ads/query") { call ->
    // The candidates of the feed's next ad slot (the ads that share its position); a slot is handed out once.
    val feed = data.ads[call.param("section_id")].orEmpty()
    val next = feed.minOfOrNull { it.get("position")?.asInt ?: 0 }
    val slot = feed.filter { (it.get("position")?.asInt ?: 0) == next }
    call.param("section_id")?.let { data.ads[it] = (feed - slot.toSet()).toMutableList() }
    mapOf("success" to true, "result" to slot)
  }
  route("GET", "v1/ads/collection") { call ->
    val id = call.param("id")
    val items = data.sections.find { it.remoteid == id }?.items ?: data.magazines.find { it.remoteid == id }?.items
      ?: return@route failure("no_such_collection")
    mapOf("stream" to items.take(call.param("limit")?.toIntOrNull() ?: items.size))
  }
  route("GET", "v1/ads/brandSafety") { call ->
    mapOf("keys" to data.brandSafety[call.param("id")].orEmpty())
  }
  route("GET", "v1/ads/track") { call ->
    data.adEvents += call.query.mapValues { it.value.firstOrNull() }
    mapOf("success" to true)
  }
}
