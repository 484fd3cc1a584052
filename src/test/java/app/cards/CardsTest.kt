/*
 * Opens sections in PageHost and checks what their rows show and what tapping them starts. Taps go
 * through the host activity. Robolectric records the intents those taps start, and nextStarted
 * takes the next recorded one. Most tests open the science topic with inCarousel = true and wait
 * for its first story, so its rows are bound before any view is looked up by id. Teardown destroys
 * the page and drains the main looper before the server stops.
 */
package app.cards

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.ads.AttributionTextBuilder
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.data.models.ValidSectionLink
import com.google.gson.JsonParser
import flipboard.activities.ItemActivity
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.gui.StandInServer
import flipboard.gui.findText
import flipboard.gui.section
import flipboard.space.TopicSpaceSubsectionsBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The cards of a section page: image cards and their sizes, the item action bar and the headers. */
@RunWith(RobolectricTestRunner::class)
class CardsTest {
  private lateinit var stand: StandInServer
  private lateinit var host: PageHost
  /**
   * A getter, so each use builds a new Section from the JSON and no test shares a section's state
   * with another.
   */
  private val science get() = section("""{"remoteid": "flipboard/topic%2Fscience", "feedType": "topic", "title": "Science", "service": "flipboard"}""")

  @Before
  fun setUp() {
    stand = StandInServer()
    host = PageHost(stand)
  }

  @After
  fun tearDown() {
    // Closes the page first, so its dialogs, spinner and streams end while the server still
    // answers.
    host.close()
    stand.stop()
  }

  /**
   * Robolectric records the activities the host activity starts instead of launching them; this
   * reads the next recorded intent.
   */
  private fun nextStarted(): Intent = shadowOf(host.activity).nextStartedActivity

  private fun showScience(): SectionPageView = host.open(science, inCarousel = true).also { host.waitForText("A comet returns") }

  @Test
  fun imageCardShowsTitleAndHostAndOpensTheItem() {
    showScience()
    val card = host.holderOf("A comet returns").itemView
    // The subtitle shows the host name of the item's source URL.
    assertEquals("news.example.org", card.findViewById<TextView>(R.id.package_item_image_subtitle).text.toString())
    card.performClick()
    val intent = nextStarted()
    assertEquals(ItemActivity::class.java.name, intent.component?.className)
  }

  @Test
  fun anItemWithoutAPictureGetsACardWithoutOne() {
    // Inserted at index 0 and without an image field, so it becomes the first story.
    stand.data.sections.first { it.remoteid == "flipboard/topic%2Fscience" }.items.add(0, JsonParser.parseString("""{"id": "s0", "type": "post", "title": "Notes from the lab"}""").asJsonObject)
    host.open(science).also { host.waitForText("Notes from the lab") }
    // The card keeps the image view in its layout but hides it as GONE, so it takes no space.
    assertEquals(View.GONE, host.holderOf("Notes from the lab").itemView.findViewById<View>(R.id.package_item_image_image).visibility)
  }

  @Test
  fun portraitPictureTakesTheWholePage() {
    showScience()
    val adapter = host.recycler.adapter!!
    // Maps each adapter view type back to the enum by ordinal, so the enum order must match the
    // numbers the adapter returns.
    val types = (0 until adapter.itemCount).map { ItemType.Registry.ViewType.values()[adapter.getItemViewType(it)] }
    // Four rows for two stories: the topic header, the first story as an image card, the second as
    // a full-page image, and the footer.
    assertEquals(listOf(ItemType.Registry.ViewType.FEED_HEADER_TOPIC, ItemType.Registry.ViewType.ITEM_IMAGE,
      ItemType.Registry.ViewType.ITEM_IMAGE_FULL_PAGE, ItemType.Registry.ViewType.FOOTER), types)
  }

  @Test
  fun actionBarSharesCommentsAndOpensTheMenu() {
    showScience()
    val card = host.holderOf("A comet returns").itemView
    // The action bar shows a timestamp for the item.
    assertFalse(card.findViewById<TextView>(R.id.package_item_action_bar_timestamp).text.isNullOrEmpty())
    card.findViewById<View>(R.id.package_item_action_bar_share).performClick()
    // Each tap's intent is read right after the tap, so each assertion checks the screen that tap
    // started.
    assertEquals(Intent.ACTION_CHOOSER, nextStarted().action)
    card.findViewById<View>(R.id.package_item_action_bar_comment).performClick()
    assertEquals(ComposeBridgeActivity::class.java.name, nextStarted().component?.className)
    card.findViewById<View>(R.id.package_item_action_bar_flip).performClick()
    assertEquals(ComposeBridgeActivity::class.java.name, nextStarted().component?.className)
    // Commenting and flipping leave the feed unchanged, with both stories still in their order.
    assertEquals(listOf("s1", "s2"), host.page.getFeedItems().map { it.id })
    card.findViewById<View>(R.id.package_item_action_bar_overflow).performClick()
    // The overflow button opens a dialog instead of starting an activity.
    assertTrue(ShadowDialog.getLatestDialog().isShowing)
  }

  @Test
  fun aRowReboundToAnotherItemFollowsThatItemsLikes() {
    showScience()
    val holder = host.holderOf("A comet returns")
    val like = holder.itemView.findViewById<ImageView>(R.id.package_item_action_bar_like)
    // Takes the first two feed items: the story in this row and the one after it.
    val (comet, lights) = host.page.getFeedItems()
    // a list update rebinds the attached row to the next item
    host.recycler.adapter!!.onBindViewHolder(holder, 2)
    val shown = like.drawable
    comet.isLiked = true
    // Once rebound, liking the old item must leave the icon alone.
    assertSame(shown, like.drawable)
    lights.isLiked = true
    // Liking the item now bound does change the icon.
    assertNotSame(shown, like.drawable)
  }

  @Test
  fun packageHeaderShowsTheMagazineAndOpensItsAuthor() {
    // another user's magazine: its owner comes with its feed
    stand.signIn("1003")
    host.open(section("""{"remoteid": "flipboard/magazine%2F501", "feedType": "magazine", "title": "Weekend Reads"}"""), inCarousel = true)
    host.waitForText("The slow art of bread")
    val header = host.holderOf("Weekend Reads").itemView
    assertEquals("Robin Reader", header.findViewById<TextView>(R.id.package_header_condensed_author).text.toString())
    assertEquals(View.VISIBLE, header.findViewById<View>(R.id.package_header_condensed_follow_button).visibility)
    // Tapping the author area opens the author's section screen.
    header.findViewById<View>(R.id.package_header_condensed_author_container).performClick()
    assertEquals(SectionActivity::class.java.name, nextStarted().component?.className)
  }

  @Test
  fun topicHeaderShowsTheTopicAndItsSubsections() {
    val tech = ValidSectionLink(sectionId = "flipboard/topic%2Ftechnology", linkType = "topic", title = "Technology")
    val picked = mutableListOf<ValidSectionLink>()
    // The trailing lambda becomes onSubsection and collects each picked subsection.
    host.open(science, inCarousel = true, subsections = listOf(tech)) { picked += it }
    host.waitForText("#Science")
    // Finds the header row by its topic title, written with a leading #.
    val bar = host.holderOf("#Science").itemView.findViewById<TopicSpaceSubsectionsBar>(R.id.feed_header_topic_subsections_bar)
    assertEquals(View.VISIBLE, bar.visibility)
    bar.findText("Technology")!!.performClick()
    // A tap on the subsection reaches the callback exactly once.
    assertEquals(listOf(tech), picked)
  }

  @Test
  fun todayHeaderGreetsTheUser() {
    host.open(section("""{"remoteid": "flipboard/today", "feedType": "today", "title": "Today"}"""), inCarousel = true)
    host.waitForText("Sunrise over the bay")
    // The expected greeting is built with AttributionTextBuilder at run time, so the test does not
    // fix its wording.
    assertNotNull(host.holderOf(AttributionTextBuilder.buildGreeting(host.activity)))
  }
}
