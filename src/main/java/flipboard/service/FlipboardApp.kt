package flipboard.service

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Handler
import android.os.Looper
import app.ads.AdjustTracker
import app.ads.HelpshiftSupport
import app.ads.UserCommsHelper
import app.ads.UserEngagement
import com.google.firebase.FirebaseApp
import common.AccountEvents
import flipboard.core.R
import flipboard.json.JsonUtil
import flipboard.model.UserInfo
import flipboard.util.Log2
import java.util.UUID

/**
 * The application: the app-wide singleton that owns the signed-in user, the network client and the
 * local database.
 */
class FlipboardApp : Application() {

  /** The local database; see [SCHEMA]. */
  val database: SQLiteDatabase by lazy { DatabaseOpenHelper(this).writableDatabase }

  private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

  /** The signed-in user, or the anonymous one (uid "0"). */
  @get:JvmName("userValue")
  lateinit var user: User
    private set

  /** The client for the server that the `server_url` setting names. */
  private val client by lazy {
    ApiClient(getPreferences().getString(SERVER_URL, null) ?: getString(R.string.default_server_url)) { user.uid }
  }

  override fun onCreate() {
    super.onCreate()
    instance = this
    registerActivityLifecycleCallbacks(AccountEvents)
    FirebaseApp.initializeApp(this)
    user = getPreferences().getString(USER_INFO, null)
      ?.let { User(JsonUtil.fromJson(it.toByteArray(), UserInfo::class.java)) }
      ?: User(User.ANONYMOUS_UID)
    HelpshiftSupport.init(this)
    AdjustTracker.initAdjust(this, getString(R.string.adjust_app_token))
    UserEngagement.recordAppLaunch()
    UserCommsHelper.load(this)
  }

  /** The signed-in user's feed: the sections they follow. */
  @get:JvmName("feedServiceValue")
  val feedService = FeedService()

  fun getFeedService(): FeedService = feedService

  val appContext: Context get() = applicationContext

  fun getPreferences(): SharedPreferences = getSharedPreferences("app", Context.MODE_PRIVATE)

  fun currentUser(): User = user

  /** Signs [info]'s account in (or out, with the anonymous account) and keeps it for the next start. */
  fun setSignedIn(info: UserInfo?) {
    user = info?.let(::User) ?: User(User.ANONYMOUS_UID)
    getPreferences().edit().putString(USER_INFO, info?.let(JsonUtil::toJson)).apply()
    // The server's in-app messages for the account
    UserCommsHelper.fetchFromServer()
  }

  fun getApiClient(): ApiClient = client

  fun networkManager(): ApiClient = client

  fun postOnMainThread(action: () -> Unit) {
    mainHandler.post(action)
  }

  fun post(action: Runnable) {
    mainHandler.post(action)
  }

  /** Runs [action] now when on the main thread, else posts it there. */
  fun runOnMainThread(action: Runnable) {
    if (Looper.myLooper() == Looper.getMainLooper()) action.run() else post(action)
  }

  /** A phone rather than a tablet: the smallest screen side is under 600dp. */
  fun isPhone(): Boolean = resources.configuration.smallestScreenWidthDp < 600

  /** How the screens are laid out. */
  enum class UiStyle { PHONE, TABLET }

  fun getUiStyle(): UiStyle = if (isPhone()) UiStyle.PHONE else UiStyle.TABLET

  /** Whether this build is the alternate variant, with its own support platform; this one is not. */
  fun isAlternateBuild(): Boolean = false

  /** This device's id for the app, made on first use and kept. */
  fun getUdid(): String = keptId("udid")

  /** The id this install is tracked under, made on first use and kept. */
  fun getTuuid(): String = keptId("tuuid")

  private fun keptId(key: String): String =
    getPreferences().getString(key, null) ?: UUID.randomUUID().toString().also { getPreferences().edit().putString(key, it).apply() }

  fun getBoldTypeface(): Typeface = Typeface.DEFAULT_BOLD

  fun getLog(): Log2 = Log2.main

  /**
   * Runs [handler] on [tableName]: it gets the database and the table, loads, and its cursor is
   * closed afterwards.
   */
  @Synchronized
  fun runDatabaseHandler(tableName: String, handler: DatabaseHandler) {
    handler.db = database
    handler.tableName = tableName
    try {
      handler.load()
    } finally {
      handler.closeCursor()
    }
  }

  private class DatabaseOpenHelper(context: Context) : SQLiteOpenHelper(context, "app.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) = SCHEMA.forEach { db.execSQL(it) }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
  }

  companion object {
    /** The setting that points the app at its server. */
    const val SERVER_URL = "server_url"
    private const val USER_INFO = "user_info"

    /** The local tables: the user's sections with their metadata. */
    val SCHEMA = listOf(
      "CREATE TABLE sections (id INTEGER PRIMARY KEY AUTOINCREMENT, remoteid TEXT UNIQUE, metadata BLOB)",
    )

    @get:JvmName("instanceValue")
    lateinit var instance: FlipboardApp

    @JvmStatic
    fun getInstance(): FlipboardApp = instance

    fun instance(): FlipboardApp = instance
  }
}
