package start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import apiserver.ApiServer
import apiserver.SectionRecord
import app.cards.BaseAdItem
import app.cards.ItemType
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import com.google.gson.JsonObject
import flipboard.service.FlipboardApp
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app under Robolectric, as the README's start command runs it: the stand-in server on
 * a data file (-Ddata, default the sample), the account signed in (-Duser), then the launcher (the
 * home carousel), or what another app shares (-Dshare: a link, or the path of an image). It writes
 * what the screen shows to target/start (and prints it): the view tree and the Compose semantics,
 * and a PNG where Robolectric's native graphics run (-Drobolectric.graphicsMode=NATIVE). -Dpick
 * taps the node or view with that text afterwards (texts split by ";" are tapped one after the
 * other, in the dialog on top or else on the screen, following a screen that a tap opens), and the
 * run shows the screen after each tap and the server's magazines. -Dads names a file of ads for the run: the server's ads of each section's feed
 * and of the home screen ("feeds"), the collections promoted ads show ("collections"), and the ads
 * it registers with the Google ads stand-in ("native", by ad unit: a native ad with its picture, a
 * custom format's texts, or a banner size); the run then scrolls the page down, as a reader does,
 * finishing the ads' page loads that Robolectric's web view leaves undone, shows the screen as each
 * ad card comes into view, and writes the ad tracking calls the server received. -Dqualifiers adds
 * resource qualifiers to the run's ("+night": the device in dark mode).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
  private val out = File("target/start").apply { mkdirs() }

  @Test
  fun start() {
    System.getProperty("qualifiers")?.let(RuntimeEnvironment::setQualifiers)
    val server = ApiServer(File(System.getProperty("data") ?: "stubs/apiserver/sample-data.json")).start()
    try {
      val app = FlipboardApp.getInstance()
      app.getPreferences().edit().putString(FlipboardApp.SERVER_URL, server.url).commit()
      val ads = System.getProperty("ads")?.let { server.gson.fromJson(File(it).readText(), JsonObject::class.java) }
      ads?.getAsJsonObject("feeds")?.entrySet()?.forEach { (sectionId, feed) ->
        server.data.ads[sectionId] = feed.asJsonArray.map { it.asJsonObject }.toMutableList()
      }
      ads?.getAsJsonObject("collections")?.entrySet()?.forEach { (id, json) ->
        val collection = json.asJsonObject
        server.data.sections += SectionRecord(id, collection["title"].asString, items = collection["items"].asJsonArray.map { it.asJsonObject }.toMutableList())
      }
      ads?.getAsJsonObject("native")?.entrySet()?.forEach { (unit, json) ->
        val ad = json.asJsonObject
        val texts = listOf("headline", "body", "advertiser", "callToAction").map { ad.get(it)?.asString }
        // the picture the ad server delivers with a native ad: here a plain one-colour placeholder of its size
        val picture = ad.getAsJsonObject("image")?.let {
          NativeAd.Image(Uri.parse(it["uri"].asString), ShapeDrawable().apply {
            intrinsicWidth = it["width"].asInt
            intrinsicHeight = it["height"].asInt
            paint.color = Color.rgb(200, 161, 101)
          })
        }
        MobileAds.registerAd(unit, when {
          ad.has("banner") -> ad["banner"].asString.split("x").let { AdSize(it[0].toInt(), it[1].toInt()) }
          ad.has("format") -> NativeCustomFormatAd(ad["format"].asString, ad.entrySet().associate { it.key to it.value.asString })
          else -> NativeAd(texts[0], texts[1], texts[2], texts[3], listOfNotNull(picture))
        })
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
        val page = all(activity.window.decorView, RecyclerView::class.java).first { it.getGlobalVisibleRect(android.graphics.Rect()) }
        val shown = mutableSetOf<String>()
        val loaded = mutableSetOf<WebView>()
        repeat(40) {
          page.scrollBy(0, 150)
          settle(3)
          // Robolectric's web view loads no page: the run finishes each ad's page load, as a browser would
          all(activity.window.decorView, WebView::class.java).filter { shadowOf(it).lastLoadDataWithBaseURL != null && loaded.add(it) }
            .forEach { shadowOf(it).webViewClient.onPageFinished(it, "about:blank") }
          // the screen once for each ad card that comes into view
          (0 until page.childCount).mapNotNull { (page.adapter as ItemType).getItems().getOrNull(page.getChildAdapterPosition(page.getChildAt(it))) as? BaseAdItem<*> }
            .map { "${it.getAdHolder().ad.ad_id}-${it.viewType}" }.filter { shown.add(it) }.forEach { show(activity, "ads-$it") }
        }
        File(out, "ads-events.json").writeText(server.gson.toJson(server.data.adEvents))
        println(server.gson.toJson(server.data.adEvents))
      }
      System.getProperty("pick")?.let { picks ->
        var screen = activity
        picks.split(";").forEachIndexed { i, text ->
          click(screen, text)
          settle()
          shadowOf(screen).nextStartedActivity?.takeIf { it.component != null }?.let { next ->
            screen = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
            settle()
          }
          show(screen, if (i == 0) "picked" else "picked-${i + 1}")
        }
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

  private fun <T : View> all(view: View, type: Class<T>): List<T> =
    (if (type.isInstance(view)) listOf(type.cast(view)) else emptyList()) +
      (if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it), type) } else emptyList())

  private fun composeRoots(view: View): List<ViewRootForTest> =
    (if (view is ViewRootForTest) listOf(view) else emptyList()) +
      (if (view is ViewGroup) (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) } else emptyList())

  private fun click(activity: Activity, text: String) {
    fun find(node: SemanticsNode): SemanticsNode? =
      node.takeIf { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
        ?: node.children.firstNotNullOfOrNull(::find)
    fun findView(view: View): View? = view.takeIf { (it is TextView && it.text.toString() == text || it.contentDescription?.toString() == text) && it.isShown }
      ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findView(group.getChildAt(it)) } }
    for (window in windows(activity)) {
      var node = composeRoots(window).map { it.semanticsOwner.unmergedRootSemanticsNode }.firstNotNullOfOrNull(::find)
      if (node == null) {
        // the view, or the row around it that takes the tap
        val view = findView(window) ?: continue
        (generateSequence(view) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() } ?: view).performClick()
        return
      }
      while (node!!.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent ?: error("\"$text\" is not clickable")
      node.config[SemanticsActions.OnClick].action!!.invoke()
      return
    }
    error("nothing on the screen shows \"$text\"")
  }

  /** What the user sees of [activity]: its dialogs that show, the latest first, then the screen. */
  private fun windows(activity: Activity): List<View> =
    ShadowDialog.getShownDialogs().filter { it.isShowing && it.ownerActivity.let { owner -> owner == null || owner === activity } }
      .reversed().map { it.window!!.decorView } + activity.window.decorView

  private fun show(activity: Activity, name: String) {
    val root = activity.window.decorView
    val text = "== $name: ${activity.javaClass.name}${if (activity.isFinishing) " (finished)" else ""}\n" +
      (ShadowToast.getTextOfLatestToast()?.let { "-- toast: $it\n" } ?: "") +
      windows(activity).reversed().joinToString("") { window ->
        (if (window === root) "" else "-- dialog\n") + "-- views\n" + views(window) + "-- compose semantics\n" +
          composeRoots(window).joinToString("") { semantics(it.semanticsOwner.rootSemanticsNode) }
      }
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
    view.contentDescription?.let { append(" (").append(it).append(')') }
    // what the ad's page was told last (an MRAID event, a web session's event)
    if (view is WebView) shadowOf(view).lastEvaluatedJavascript?.let { append(" js: ").append(it) }
    if (view is android.widget.ImageView) view.drawable?.takeIf { it.intrinsicWidth > 0 }?.let { append(" picture ${it.intrinsicWidth}x${it.intrinsicHeight}") }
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
