/*
 * Unit-level checks of the service layer under Robolectric: feed filter predicates, a
 * DatabaseHandler subclass run through runDatabaseHandler on the app's database, lazily loaded
 * ItemMetadata, and FeedItemValidator's per-type rules and usage counters. UsageEvent.submitted is
 * cleared before each test, so the counter test can expect exactly one event. item() builds a
 * FeedItem of a given type and applies an init block.
 */
package flipboard.service

import android.content.ContentValues
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Image
import flipboard.toolbox.usage.UsageEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServiceLayerTest {
  private val app get() = FlipboardApp.getInstance()

  @Before
  fun clear() = UsageEvent.submitted.clear()

  private fun item(type: String, init: FeedItem.() -> Unit = {}) = FeedItem(type).apply(init)

  @Test
  fun sectionFilterIsAPredicateThatComposes() {
    val fromDomain = item("post") { sourceDomain = "example.com" }
    val onTopic = item("post") { relatedTopics = listOf(FeedSectionLink().apply { remoteid = "flipboard/topic%2Fscience" }) }
    val other = item("post") { sourceDomain = "other.org" }
    // The filter list mixes a domain and a topic remoteid; false keeps only matching items and
    // true drops them. So only keeps fromDomain and onTopic, and without drops fromDomain.
    val only = FeedFilterPredicate(FeedFilter(listOf("example.com", "flipboard/topic%2Fscience"), false))
    val without = FeedFilterPredicate(FeedFilter(listOf("example.com"), true))

    assertEquals(listOf(fromDomain, onTopic), listOf(fromDomain, onTopic, other).filter(only::test))
    assertEquals(listOf(onTopic, other), listOf(fromDomain, onTopic, other).filter(without::test))
    // onTopic passes both filters, so and holds; fromDomain fails without, so and fails; other
    // fails only, so negate holds; other passes without, so or holds.
    assertTrue(only.and(without).test(onTopic))
    assertFalse(only.and(without).test(fromDomain))
    assertTrue(only.negate().test(other))
    assertTrue(only.or(without).test(other))
    // An input that is not a FeedItem passes the filter.
    assertTrue("anything but an item passes", only.test("not an item"))
  }

  /** A table handler as the app's own handlers are written: rows go in, are read, changed and removed. */
  private class Rows(val action: Rows.() -> Unit) : DatabaseHandler() {
    override fun load() = action()
    fun insert(remoteid: String) = insertRow(ContentValues().apply { put("remoteid", remoteid) })
    fun read(remoteid: String): Int? {
      runQuery("select * from sections where remoteid=?", remoteid)
      // The cursor is left open; the third handler closes it before a second read.
      return if (cursor.moveToNext()) getInt("id") else null
    }
    /**
     * True only when a row changed, as the second rename below shows.
     */
    fun rename(from: String, to: String) = updateRows(ContentValues().apply { put("remoteid", to) }, "remoteid=?", arrayOf(from))
    fun remove(remoteid: String) = deleteRow("remoteid=?", arrayOf(remoteid))
  }

  @Test
  fun tableHandlerInsertsQueriesUpdatesAndDeletes() {
    // Carries the id that insert returns across handlers, so later reads can be compared with it.
    var id = 0
    app.runDatabaseHandler("sections", Rows { id = insert("a") })
    app.runDatabaseHandler("sections", Rows {
      assertEquals(id, read("a"))
      assertTrue(rename("a", "b"))
      assertFalse("no row is named a any more", rename("a", "c"))
    })
    // closeCursor is called between two reads in one handler.
    app.runDatabaseHandler("sections", Rows { assertEquals(id, read("b")); closeCursor(); assertNull(read("a")) })
    app.runDatabaseHandler("sections", Rows { assertTrue(remove("b")); assertFalse(remove("b")) })
    app.runDatabaseHandler("sections", Rows { assertTrue(tableExists("sections")); assertFalse(tableExists("nope")) })
  }

  @Test
  fun itemMetadataIsReadLazilyFromTheOwnersTable() {
    // The metadata goes in as JSON bytes, and the new row's id becomes the owner id.
    val row = app.database.insert("sections", null, ContentValues().apply {
      put("remoteid", "magazine/1")
      put("metadata", """{"ranking":{"type":"latest"}}""".toByteArray())
    }).toInt()
    val metadata = ItemMetadata(object : MetadataOwner {
      override fun getTableName() = "sections"
      override fun getId() = row
    })
    // Nothing is read until the first getMap, so toString reports it as not loaded.
    assertEquals("<not loaded>", metadata.toString())
    assertEquals(mapOf("type" to "latest"), metadata.getMap("ranking"))
    // A missing key gives an empty map rather than null.
    assertEquals(emptyMap<String, Any>(), metadata.getMap("missing"))

    val missingRow = ItemMetadata(object : MetadataOwner {
      override fun getTableName() = "sections"
      override fun getId() = row + 1
    })
    // An owner id with no row also gives an empty map, not an error.
    assertEquals(emptyMap<String, Any>(), missingRow.getMap("ranking"))
  }

  @Test
  fun feedItemsAreValidatedByType() {
    assertTrue(FeedItemValidator.isValid(item("post") { title = "<b>Title</b>" }))
    // A post needs visible title text; markup alone fails.
    assertFalse(FeedItemValidator.isValid(item("post") { title = "<b></b>" }))
    assertTrue(FeedItemValidator.isValid(item("status") { urls = listOf("https://example.com") }))
    assertFalse(FeedItemValidator.isValid(item("status")))
    assertTrue(FeedItemValidator.isValid(item("image") { image = Image(null, null, "https://example.com/a.jpg") }))
    // Each type needs its own content: a status needs urls, an image needs an image URL, and a
    // sectionCover needs a section with a remoteid.
    assertFalse(FeedItemValidator.isValid(item("image")))
    assertFalse(FeedItemValidator.isValid(item("video")))
    assertFalse(FeedItemValidator.isValid(item("section")))
    assertFalse(FeedItemValidator.isValid(item("sectionCover") { section = FeedSectionLink() }))
    assertTrue(FeedItemValidator.isValid(item("sectionCover") { section = FeedSectionLink().apply { remoteid = "s" } }))
    assertFalse(FeedItemValidator.isValid(item("album") { items = emptyList() }))
    val post = item("post") { title = "t" }
    // The same post twice is a valid group.
    assertTrue(FeedItemValidator.isValid(item("group") { items = listOf(post, post) }))
    assertFalse("a group in a group", FeedItemValidator.isValid(item("group") { items = listOf(item("group") { items = listOf(post) }) }))
    assertFalse("a group with a null child", FeedItemValidator.isValid(item("group") { items = listOf(post, null) }))
    // An activity is not valid itself; unwrapActivity returns the item it refers to.
    assertFalse(FeedItemValidator.isValid(item("activity") { refersTo = item("post") }))
    assertEquals(post, FeedItemValidator.unwrapActivity(item("activity") { refersTo = post }))
    // A status that refers to another item is judged by that item.
    assertTrue("a reflip is valid through its original", FeedItemValidator.isValid(item("status") { refersTo = post }))
    assertFalse(FeedItemValidator.isValid(null))
  }

  @Test
  fun usageCountersAreReportedAndReset() {
    FeedItemValidator.preloadedUseCount.addAndGet(2)
    FeedItemValidator.preloadedItemCount.addAndGet(30)
    FeedItemValidator.shareImageItemCount.addAndGet(4)
    // Reports one use_preloaded_data event built from the counters.
    FeedItemValidator.reportUsageStats()

    val event = UsageEvent.submitted.single()
    assertEquals(UsageEvent.EventAction.use_preloaded_data, event.action)
    assertEquals(2, event.data[UsageEvent.CommonEventData.view_count])
    assertEquals(30L, event.data[UsageEvent.CommonEventData.number_items])
    // Reporting resets the counters it reports, while shareImageItemCount keeps its 4.
    assertEquals(0, FeedItemValidator.preloadedUseCount.get())
    assertEquals("items without views carry over", 4L, FeedItemValidator.shareImageItemCount.get())
  }
}
