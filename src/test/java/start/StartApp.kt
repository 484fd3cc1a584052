package start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import apiserver.ApiServer
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.nativead.NativeAd
import com.google.gson.JsonObject
import flipboard.service.FlipboardApp
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app under Robolectric, as the README's start command runs it: the stand-in server on
 * a data file (-Ddata, default the sample), the account signed in (-Duser), then the launcher (the
 * home carousel), or what another app shares (-Dshare: a link, or the path of an image). It writes
 * what the screen shows to target/start (and prints it): the view tree and the Compose semantics,
 * and a PNG where Robolectric's native graphics run (-Drobolectric.graphicsMode=NATIVE). -Dpick
 * taps the node or view with that text afterwards, and the run shows the screen and the server's
 * magazines again. -Dads names a file of ads for the run: the server's ads of each section's feed
 * ("feeds") and the native ads it registers with the Google ads stand-in ("native", by ad unit);
 * the run then scrolls the page down, as a reader does, and shows the screen as each kind of ad
 * card comes into view.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
  private val out = File("target/start").apply { mkdirs() }

  @Test
  fun start() {
    val server = ApiServer(File(System.getProperty("data") ?: "stubs/apiserver/sample-data.json")).start()
    try {
      val app = FlipboardApp.getInstance()
      app.getPreferences().edit().putString(FlipboardApp.SERVER_URL, server.url).commit()
      val ads = System.getProperty("ads")?.let { server.gson.fromJson(File(it).readText(), JsonObject::class.java) }
      ads?.getAsJsonObject("feeds")?.entrySet()?.forEach { (sectionId, feed) ->
        server.data.ads[sectionId] = feed.asJsonArray.map { it.asJsonObject }.toMutableList()
      }
      ads?.getAsJsonObject("native")?.entrySet()?.forEach { (unit, ad) ->
        val texts = listOf("headline", "body", "advertiser", "callToAction").map { ad.asJsonObject.get(it)?.asString }
        MobileAds.registerAd(unit, NativeAd(texts[0], texts[1], texts[2], texts[3]))
      }
      System.getProperty("user", "reader").takeIf { it.isNotEmpty() }?.let {
        app.setSignedIn(app.getApiClient().api().login(it, "", null).blockingFirst())
      }
      val share = System.getProperty("share")
      val activity = if (share == null) {
        // the launcher, as the app's icon opens it
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
      } else {
        val intent = Intent(Intent.ACTION_SEND).setClass(app, ComposeBridgeActivity::class.java)
        if (share.startsWith("http")) {
          intent.setType("text/plain").putExtra(Intent.EXTRA_TEXT, share)
        } else {
          intent.setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(share).absoluteFile))
        }
        Robolectric.buildActivity(ComposeBridgeActivity::class.java, intent).setup().get()
      }
      settle()
      show(activity, if (share == null) "home" else "share")
      if (ads != null) {
        val page = feeds(activity.window.decorView).first { it.getGlobalVisibleRect(android.graphics.Rect()) }
        val shown = mutableSetOf<String>()
        repeat(20) {
          page.scrollBy(0, 150)
          settle(3)
          // the screen once for each kind of ad card that comes into view
          (0 until page.childCount).map { page.getChildViewHolder(page.getChildAt(it)).javaClass.simpleName }
            .filter { "Ad" in it && shown.add(it) }.forEach { show(activity, "ads-$it") }
        }
      }
      System.getProperty("pick")?.let { text ->
        click(activity, text)
        settle()
        show(activity, "picked")
        File(out, "server-magazines.json").writeText(server.gson.toJson(server.data.magazines))
        println(server.gson.toJson(server.data.magazines))
      }
    } finally {
      server.stop()
    }
  }

  /** Lets the main looper and the app's background work run until the screen is still. */
  private fun settle(times: Int = 20) {
    repeat(times) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
      Thread.sleep(100)
    }
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun feeds(view: View): List<RecyclerView> =
    (if (view is RecyclerView) listOf(view) else emptyList()) +
      (if (view is ViewGroup) (0 until view.childCount).flatMap { feeds(view.getChildAt(it)) } else emptyList())

  private fun composeRoots(view: View): List<ViewRootForTest> =
    (if (view is ViewRootForTest) listOf(view) else emptyList()) +
      (if (view is ViewGroup) (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) } else emptyList())

  private fun click(activity: Activity, text: String) {
    fun find(node: SemanticsNode): SemanticsNode? =
      node.takeIf { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
        ?: node.children.firstNotNullOfOrNull(::find)
    fun findView(view: View): View? = view.takeIf { it is TextView && it.text.toString() == text && it.isShown }
      ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findView(group.getChildAt(it)) } }
    val roots = composeRoots(activity.window.decorView).map { it.semanticsOwner.unmergedRootSemanticsNode }
    var node = roots.firstNotNullOfOrNull(::find)
      ?: run { (findView(activity.window.decorView) ?: error("nothing on the screen shows \"$text\"")).performClick(); return }
    while (node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent ?: error("\"$text\" is not clickable")
    node.config[SemanticsActions.OnClick].action!!.invoke()
  }

  private fun show(activity: Activity, name: String) {
    val root = activity.window.decorView
    val text = "== $name: ${activity.javaClass.name}${if (activity.isFinishing) " (finished)" else ""}\n" +
      (ShadowToast.getTextOfLatestToast()?.let { "-- toast: $it\n" } ?: "") +
      "-- views\n" + views(root) + "-- compose semantics\n" +
      composeRoots(root).joinToString("") { semantics(it.semanticsOwner.rootSemanticsNode) }
    File(out, "$name.txt").writeText(text)
    println(text)
    if (System.getProperty("robolectric.graphicsMode") == "NATIVE" && root.width > 0) {
      val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
      bitmap.eraseColor(Color.WHITE)
      root.draw(Canvas(bitmap))
      File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
  }

  private fun views(view: View, depth: Int = 0): String = buildString {
    append("  ".repeat(depth)).append(view.javaClass.simpleName)
    if (view.id != View.NO_ID) runCatching { append(" #").append(view.resources.getResourceEntryName(view.id)) }
    append(" [${view.left},${view.top} ${view.width}x${view.height}]")
    if (view is TextView) append(" \"").append(view.text).append('"')
    if (view is android.widget.ImageView) (view.drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap?.let { append(" picture ${it.width}x${it.height}") }
    append('\n')
    if (view is ViewGroup) for (i in 0 until view.childCount) append(views(view.getChildAt(i), depth + 1))
  }

  private fun semantics(node: SemanticsNode, depth: Int = 0): String = buildString {
    val texts = node.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }
    val description = node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString()
    val editable = node.config.getOrNull(SemanticsProperties.EditableText)?.text
    append("  ".repeat(depth)).append("node ").append(node.id)
    texts?.let { append(" text=\"").append(it).append('"') }
    editable?.let { append(" field=\"").append(it).append('"') }
    description?.let { append(" description=\"").append(it).append('"') }
    if (node.config.getOrNull(SemanticsActions.OnClick) != null) append(" [clickable]")
    append('\n')
    node.children.forEach { append(semantics(it, depth + 1)) }
  }
}
