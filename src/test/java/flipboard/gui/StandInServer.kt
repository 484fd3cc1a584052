package flipboard.gui

import android.content.ComponentName
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import apiserver.ApiServer
import flipboard.activities.FlipboardActivity
import flipboard.json.JsonUtil
import flipboard.model.UserInfo
import flipboard.service.FlipboardApp
import flipboard.service.Section
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The stand-in server, started as runs start it, with the app pointed at it and [uid] signed in. */
class StandInServer(uid: String? = "1001") {
  val server = ApiServer(File("stubs/apiserver/sample-data.json")).start()
  val data get() = server.data

  init {
    val app = FlipboardApp.getInstance()
    app.getPreferences().edit().putString(FlipboardApp.SERVER_URL, server.url).commit()
    uid?.let { signIn(it) }
  }

  fun signIn(uid: String) = FlipboardApp.getInstance().setSignedIn(UserInfo().apply {
    this.uid = uid
    name = data.users.find { it.uid == uid }?.name
  })

  val screen by lazy { newActivity() }
  val activity: FlipboardActivity get() = screen.get()

  fun stop() {
    // the notices shown go when their time is up, so that the next test's notices show
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10))
    screen.pause().stop().destroy()
    server.stop()
  }
}

/** A screen to host views and dialogs on, as the app's screens host them; destroy it when done. */
fun newActivity(): ActivityController<FlipboardActivity> {
  // Crashlytics' session tracker messages its service once a screen starts: give it a binder.
  val app = FlipboardApp.getInstance()
  shadowOf(Looper.getMainLooper()).idle()
  val binder = Messenger(Handler(Looper.getMainLooper())).binder
  shadowOf(app).boundServiceConnections.forEach { it.onServiceConnected(ComponentName(app, "firebase.sessions"), binder) }
  return Robolectric.buildActivity(FlipboardActivity::class.java).setup()
}

/** A section as the server describes it. */
fun section(json: String): Section = JsonUtil.fromJson(json.toByteArray(), Section::class.java)

/** Lets the main thread run until [condition] holds (network calls finish on other threads). */
fun idleUntil(condition: () -> Boolean) {
  val end = System.currentTimeMillis() + 10_000
  while (true) {
    shadowOf(Looper.getMainLooper()).idle()
    if (condition()) return
    check(System.currentTimeMillis() < end) { "timed out" }
    Thread.sleep(10)
  }
}

/** The view in this tree that shows [text]. */
fun View.findText(text: String): View? = when {
  this is TextView && this.text.toString() == text -> this
  this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findText(text) }
  else -> null
}
