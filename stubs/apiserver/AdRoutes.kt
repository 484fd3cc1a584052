// Stand-in server routes (see ApiServer.kt): the ads placed in a section's feed, the collections
// promoted ads show, brand-safety keys, and the tracking calls ads make (kept in data.adEvents).
package apiserver

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

internal fun ApiServer.installAdRoutes() {
  route("GET", "v1/ads/query") { call ->
    // The candidates of the feed's next ad slot (the ads that share its position); a slot is handed out once.
    val feed = data.ads[call.param("section_id")].orEmpty()
    val next = feed.minOfOrNull { it.get("position")?.asInt ?: 0 }
    val slot = feed.filter { (it.get("position")?.asInt ?: 0) == next }
    call.param("section_id")?.let { data.ads[it] = (feed - slot.toSet()).toMutableList() }
    mapOf("success" to true, "result" to slot.map { tracked(it) })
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

/** [json] with each tracking path ("/v1/ads/track?...", as an ads file writes them) made an address on this server. */
private fun ApiServer.tracked(json: JsonElement): JsonElement = when {
  json is JsonObject -> JsonObject().also { copy -> json.entrySet().forEach { (key, value) -> copy.add(key, tracked(value)) } }
  json is JsonArray -> JsonArray().also { copy -> json.forEach { copy.add(tracked(it)) } }
  json is JsonPrimitive && json.isString && json.asString.startsWith("/v1/ads/track") -> JsonPrimitive(url + json.asString.drop(1))
  else -> json
}
