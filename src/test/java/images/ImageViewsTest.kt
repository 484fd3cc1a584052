/*
 * Runs Robolectric tests of the app's image composables and of the loader path for FLMediaView.
 * Before each test, a Coil singleton ImageLoader is installed whose event listener records every
 * request's data against its SuccessResult or ErrorResult in `loaded`. Each test writes small real
 * images into a temporary folder, shows the components, and polls through waitFor until the
 * expected entries appear. It then checks the results, the clicks and what a canvas drew. The rule
 * chain registers the host activity before the compose rule launches it, and the loader is reset
 * after each test.
 */
package images

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import coil3.EventListener
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.compose.AsyncImagePainter
import coil3.decode.DataSource
import coil3.decode.ImageSource
import coil3.fetch.SourceFetchResult
import coil3.request.ErrorResult
import coil3.request.ImageRequest
import coil3.request.Options
import coil3.request.SuccessResult
import coil3.request.bitmapConfig
import com.flipboard.data.models.ValidImage
import flipboard.core.R
import flipboard.gui.FLMediaView
import gif.GifDecoder
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import okio.FileSystem
import okio.Path.Companion.toPath
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImageViewsTest {
  /**
   * This is not a rule on its own: it runs inside the chain below, so the activity is already
   * known to the package manager when this rule launches it.
   */
  val compose = createAndroidComposeRule<ComponentActivity>()

  /**
   * The compose rule's host activity, known to the package manager as a library manifest would
   * declare it.
   */
  @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
    object : Statement() {
      override fun evaluate() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The outer statement registers the activity before base.evaluate(), which runs the inner
        // compose rule and so starts the activity.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        base.evaluate()
      }
    }
  }.around(compose)
  @get:Rule val files = TemporaryFolder()

  /** What the app's image loader did with each image it was asked for. */
  private val loaded = mutableMapOf<Any, Any>()

  /**
   * Writes an 8x8 RGB image, all black as a new BufferedImage is, in the given ImageIO format to a
   * new file. It returns the path, which is also the key `loaded` records for it; reusing a name
   * in one test makes newFile throw.
   */
  private fun image(name: String, format: String) = files.newFile(name).also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), format, it) }.path
  /**
   * The file is never created, so a load of it ends in an ErrorResult. It is a getter because
   * files.root exists only once the rule has run.
   */
  private val missing get() = File(files.root, "missing.png").path

  /** Lets the main looper run until [done], while images load on other threads. */
  private fun waitFor(done: () -> Boolean) {
    // After ten seconds the loop gives up, and the assertion below fails with "timed out" instead
    // of hanging the test.
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
      // Idling runs queued main-thread work, such as the loader's callbacks and recomposition; the
      // sleep gives the loader's background threads time to progress.
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    assertTrue("timed out", done())
  }

  @Before
  fun watchTheImageLoader() = SingletonImageLoader.setUnsafe(
    // Robolectric's legacy graphics cannot run the platform's ImageDecoder on files: RGB_565 makes
    // the loader decode with BitmapFactory
    ImageLoader.Builder(ApplicationProvider.getApplicationContext()).bitmapConfig(Bitmap.Config.RGB_565).eventListener(object : EventListener() {
      // Results are keyed by request.data, here the path string, so a test looks them up with the
      // path it passed in; a second load of the same data overwrites the first entry.
      override fun onSuccess(request: ImageRequest, result: SuccessResult) { loaded[request.data] = result }
      override fun onError(request: ImageRequest, result: ErrorResult) { loaded[request.data] = result }
    }).build()
  )

  @After
  fun resetTheImageLoader() = SingletonImageLoader.reset()

  /** The avatar loads the user's image, falls back to the initials, and takes clicks. */
  @Test
  fun userAvatarShowsTheImageOrTheInitialsAndTakesClicks() {
    val png = image("robin.png", "png")
    var clicks = 0
    compose.setContent {
      Column {
        UserAvatar(size = 40.dp, userDisplayName = "Robin Reader", userAvatarUrl = png, onClick = { clicks++ })
        UserAvatar(size = 40.dp, userDisplayName = "Nova Newcomer", userAvatarUrl = missing)
      }
    }
    // Two entries means both avatars have finished, one by success and one by failure.
    waitFor { loaded.size == 2 }
    assertTrue(loaded[png] is SuccessResult)
    assertTrue("a failed image leaves the initials", loaded[missing] is ErrorResult)

    compose.onNodeWithContentDescription("Robin Reader").performClick()
    compose.onNodeWithContentDescription("Nova Newcomer").performClick()
    // The second avatar has no onClick, so tapping it leaves the count at 1.
    assertEquals(1, clicks)

    val screen = compose.activity.window.decorView
    val canvas = android.graphics.Canvas(Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888))
    screen.draw(canvas)
    val drawn = shadowOf(canvas)
    // Joins every text drawn on the canvas. Only "NN" may appear: the avatar whose image loaded
    // draws no "RR" initials.
    assertEquals("only the failed avatar shows initials", "NN", (0 until drawn.textHistoryCount).joinToString("") { drawn.getDrawnTextEvent(it).text })
  }

  /** The badge is the image that badgeText names, or the icon over its brush; the caller's modifier stays on the avatar. */
  @Test
  fun avatarBadgeIsAnImageOrAnIconOverItsBrush() {
    val png = image("robin.png", "png")
    val badge = image("badge.png", "png")
    var iconSize = Size.Zero
    // Records the size it is drawn at, so the badge's layout can be measured.
    val icon = object : Painter() {
      override val intrinsicSize = Size.Unspecified
      override fun DrawScope.onDraw() { iconSize = size }
    }
    compose.setContent {
      Column {
        UserAvatarWithBadge(40.dp, "Robin Reader", png, Modifier.testTag("avatar"), badgeText = badge)
        UserAvatarWithBadge(40.dp, "Nova Newcomer", null, badgeDrawable = icon, badgeBrush = Color.Red)
      }
    }
    // The avatar image and the badge image both have to report before the checks run.
    waitFor { png in loaded && badge in loaded }
    assertTrue(loaded[badge] is SuccessResult)
    // The caller's testTag lands on exactly one node, the avatar, and not also on the badge.
    compose.onAllNodesWithTag("avatar").assertCountEquals(1)
    val screen = compose.activity.window.decorView
    // Drawing the view tree calls the icon's onDraw, which sets iconSize.
    screen.draw(android.graphics.Canvas(Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)))
    assertEquals("18dp badge less the border on each side", 15f, iconSize.width, 0.5f)
  }

  /** The feed tile shows its image with the icon as a badge, or else the icon alone. */
  @Test
  fun feedIconShowsTheImageWithABadgeOrTheIconAlone() {
    val png = image("feed.png", "png")
    var clicks = 0
    compose.setContent {
      Column {
        FeedIconWithBadge(40.dp, png, placeholderRes = android.R.drawable.star_on, onClick = { clicks++ })
        FeedIconWithBadge(40.dp, null, placeholderRes = android.R.drawable.star_on)
      }
    }
    waitFor { loaded.isNotEmpty() }
    // Lets the second tile finish composing, so any request it made would show up in `loaded`
    // before the check.
    compose.waitForIdle()
    // Only the first tile asks the loader for an image; the tile with a null image makes no
    // request.
    assertEquals(listOf(png), loaded.keys.toList())
    compose.onNodeWithContentDescription("feed Icon Image").performClick()
    assertEquals(1, clicks)
  }

  /** A card's picture that fails to load leaves a plain grey; an avatar leaves the placeholder it was given. */
  @Test
  fun failedPictureLeavesThePlaceholder() {
    val context = ApplicationProvider.getApplicationContext<Context>()
    // The loader fills only views on the screen
    val card = FLMediaView(context).also { compose.activity.addContentView(it, ViewGroup.LayoutParams(300, 200)) }
    val avatar = FLMediaView(context).also { compose.activity.addContentView(it, ViewGroup.LayoutParams(32, 32)) }
    val avatarUrl = File(files.root, "avatar.png").path
    // `missing` never exists, so the card ends in an ErrorResult.
    flipboard.util.ImageLoader.with(context).load(ValidImage(missing)).into(card)
    // avatar.png is never written, so this load fails too and leaves the placeholder.
    flipboard.util.ImageLoader.with(context).circle().placeholder(R.drawable.avatar_default).load(ValidImage(avatarUrl)).into(avatar)
    waitFor { loaded[missing] is ErrorResult && loaded[avatarUrl] is ErrorResult }
    // The failure events can arrive before the views get their fallback drawables; idling applies
    // them first.
    shadowOf(Looper.getMainLooper()).idle()

    assertEquals(context.getColor(R.color.gray_light), (card.drawable as ColorDrawable).color)
    assertEquals(R.drawable.avatar_default, shadowOf(avatar.drawable).createdFromResId)
  }

  /**
   * GIFs load through the GIF decoder (the platform plays them; Robolectric's stand-in decodes
   * one frame), other images through the default decoders.
   */
  @Test
  fun gifImageDecodesGifsWithTheGifDecoder() {
    val gif = image("wave.gif", "gif")
    val png = image("still.png", "png")
    val states = mutableMapOf<String, AsyncImagePainter.State>()
    compose.setContent {
      Column {
        AsyncImageGif(gif, "gif", onState = { states["gif"] = it })
        // Uses RGB_565, as the installed loader does, so the still image decodes under
        // Robolectric.
        val still = ImageRequest.Builder(ApplicationProvider.getApplicationContext()).data(png).bitmapConfig(Bitmap.Config.RGB_565).build()
        AsyncImageGif(still, "png", onState = { states["png"] = it })
      }
    }
    // Both painters must reach Success before the GIF decoder is checked directly.
    waitFor { states.values.count { it is AsyncImagePainter.State.Success } == 2 }

    val context = ApplicationProvider.getApplicationContext<Context>()
    // Wraps a file as a disk fetch result, the form a decoder factory receives from the loader.
    fun fetched(path: String) = SourceFetchResult(ImageSource(path.toPath(), FileSystem.SYSTEM), null, DataSource.DISK)
    val loader = SingletonImageLoader.get(context)
    // The factory creates a decoder for the GIF file and returns null for the PNG, so other images
    // fall through to the default decoders.
    assertNotNull(GifDecoder.Factory().create(fetched(gif), Options(context), loader))
    assertNull(GifDecoder.Factory().create(fetched(png), Options(context), loader))
  }
}
