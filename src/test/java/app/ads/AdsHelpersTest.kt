/*
 * Checks small helpers against one Robolectric activity: attribution and greeting texts, explore
 * navigation on phones and tablets, author section links, the focus crop and the start snap
 * helper. Each test calls the helper directly and reads back text spans, started intents or
 * measured sizes.
 */
package app.ads

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PointF
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.gui.board.HomeCarouselActivity.Destination
import flipboard.gui.newActivity
import flipboard.json.JsonUtil
import flipboard.model.FeedItem
import java.util.Calendar
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AdsHelpersTest {
  /**
   * One activity, created with the test instance, serves as the context for every helper.
   */
  private val activity = newActivity().get()

  @Test
  fun bylinesAttributionsAndGreetings() {
    val texts = AttributionTextBuilder
    // The source is HTML-decoded first; when it then equals the author, only one name is shown.
    assertEquals("Daily & Co", texts.buildByline(activity, "Daily &amp; Co", "Daily & Co"))
    // Otherwise source and author are joined with " · ".
    assertEquals("Daily · Ann", texts.buildByline(activity, "Daily", "Ann"))
    // With no source and the YouTube flag set, the author is shown as "Ann on YouTube".
    assertEquals("Ann on YouTube", texts.buildAttribution(activity, null, null, null, 0, null, true, "Ann") {})
    assertEquals("Daily", texts.buildAttribution(activity, null, "Daily", null, 0, null, false, null) {}.toString())
    val link = ValidSectionLink("flipboard/source%2Fdaily", "section", title = "Daily")
    var opened: ValidSectionLink? = null
    // With a section link the result is a Spanned whose clickable span hands that link to the
    // callback; the extra text, here $2, follows after a separator.
    val text = texts.buildAttribution(activity, link, "Daily", "$2", 0, null, false, null) { opened = it } as Spanned
    assertEquals("Daily · $2", text.toString())
    val span = text.getSpans(0, text.length, ClickableSpan::class.java).single()
    // The span covers only the source name, Daily, which is characters 0 to 5.
    assertEquals(0 to 5, text.getSpanStart(span) to text.getSpanEnd(span))
    span.onClick(View(activity))
    assertSame(link, opened)

    val readMore = texts.buildReadMoreText(activity) as Spanned
    val bold = readMore.getSpans(0, readMore.length, ReadMoreSpan::class.java).single()
    assertEquals("News", readMore.substring(readMore.getSpanStart(bold), readMore.getSpanEnd(bold)))
    assertEquals("@robin@mail.example", with(texts) { "robin".toEmailAddress() })

    val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    val (greeting, date) = texts.buildGreeting(activity).split("\n")
    // The greeting depends on the hour: 4 to 11 gives morning, 12 to 18 afternoon and anything
    // else evening, so hour 19 gives Good evening; the second line is a date that ends with the
    // year.
    assertEquals(if (hour in 4..11) "Good morning" else if (hour in 12..18) "Good afternoon" else "Good evening", greeting)
    assertTrue(date.endsWith(", ${Calendar.getInstance().get(Calendar.YEAR)}"))
  }

  /**
   * Opens explore and returns the intent it started, read from the activity's shadow.
   */
  private fun explore(groupId: String?) = ExploreNavigator.openExplore(activity, groupId, "toolbar").let { shadowOf(activity).nextStartedActivity }

  @Test
  fun exploreOpensOnTheHomeCarouselOnPhones() {
    // On a phone, explore is a destination of the home carousel that carries the group id.
    assertEquals(Destination.Explore("group-1"), explore("group-1").getSerializableExtra("destination"))
  }

  /**
   * sw720dp makes the device a tablet, where explore is a launch action on an intent with
   * FLAG_ACTIVITY_CLEAR_TOP.
   */
  @Test
  @Config(qualifiers = "sw720dp")
  fun exploreOpensOnTheTableOfContentsOnTablets() {
    val intent = explore(null)
    assertEquals("OPEN_EXPLORE", intent.getStringExtra("launch_action"))
    assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
  }

  @Test
  fun authorLinksAndScreensOfViews() {
    // Parses a feed item from JSON and turns it into its author's section link, or null.
    fun link(json: String) = AuthorSectionLinks.toAuthorSectionLink(JsonUtil.fromJson(json.toByteArray(), FeedItem::class.java))
    val byName = link("""{"service": "flipboard", "authorUsername": "robin", "userid": "1001", "title": "A comet returns",
      "description": "Seen again", "authorDisplayName": "Robin", "authorDescription": "Writes on space",
      "authorImage": {"largeURL": "https://img.example/r.jpg"}}""")!!
    // With a username, the section id is username%2F plus that name, and the author's name,
    // description and image fill the link.
    assertEquals(ValidSectionLink("flipboard/username%2Frobin", "author", title = "Robin", description = "Writes on space",
      image = ValidImage("https://img.example/r.jpg"), service = "flipboard", authorDisplayName = "Robin"), byName)
    assertTrue(byName.isProfile)
    // Without a username, the user id is used instead.
    assertEquals("flipboard/user%2F1001", link("""{"service": "flipboard", "userid": "1001"}""")!!.sectionId)
    // With neither a service nor a user id there is no link.
    assertNull(link("""{"authorUsername": "robin"}"""))

    // A view on a ContextThemeWrapper still finds the activity beneath the wrapper.
    val view = View(ContextThemeWrapper(activity, 0))
    assertSame(activity, view.activity)
    assertSame(activity, util.findActivity(view))
  }

  @Test
  fun focusCropKeepsTheViewsShapeAroundTheFocus() {
    val source = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
    // 100 by 100 into a 2:1 target: the crop keeps the full width and half the height, giving 100
    // by 50.
    val crop = FocusCropTransformation(200, 100, PointF(0.5f, 0.9f))
    assertEquals(100 to 50, crop.transform(source).let { it.width to it.height })
    // The source bitmap is recycled once a new one has been made.
    assertTrue(source.isRecycled)
    // The key names the target size and the focus point.
    assertEquals("200x100-focus-PointF(0.5, 0.9)", crop.key())
    val square = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)
    // When the source already has the target's shape, the same bitmap comes back.
    assertSame(square, FocusCropTransformation(10, 10, PointF(0f, 0f)).transform(square))
  }

  @Test
  fun snapHelperSnapsToTheStartOfAnItem() {
    val list = RecyclerView(activity)
    list.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
    list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
      override fun getItemCount() = 10
      override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(View(activity).apply { layoutParams = ViewGroup.LayoutParams(100, 50) }) {}
      override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
    }
    // Size or EXACTLY builds an exact MeasureSpec, so the list is 320 wide and 50 high.
    list.measure(320 or View.MeasureSpec.EXACTLY, 50 or View.MeasureSpec.EXACTLY)
    list.layout(0, 0, 320, 50)
    val helper = StartSnapHelper()
    // Scrolls by the given amount, then asks which item to snap to and how far; a negative
    // distance moves the list back.
    fun snap(scroll: Int) = list.scrollBy(scroll, 0).let { helper.findSnapView(list.layoutManager!!)!! }
      .let { list.getChildAdapterPosition(it) to helper.calculateDistanceToFinalSnap(list.layoutManager!!, it)[0] }
    // Items are 100 wide: after 30 px item 0 still shows 70, so it is the target, 30 back.
    assertEquals(0 to -30, snap(30))
    // 40 more makes 70 in all; item 0 now shows only 30, so item 1, whose start is 30 in, is the
    // target, 30 forward.
    assertEquals(1 to 30, snap(40))

    // a new layout manager, with the list's padding: distances are measured against it
    list.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
    // With 20 px of start padding, an item at the padding edge counts as snapped, so item 0 at
    // rest is 0 away.
    list.setPadding(20, 0, 0, 0)
    list.measure(320 or View.MeasureSpec.EXACTLY, 50 or View.MeasureSpec.EXACTLY)
    list.layout(0, 0, 320, 50)
    assertEquals(0 to 0, snap(0))
  }
}
