package flipboard.service

import android.app.Activity
import android.app.Application
import android.os.Bundle
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.ConfigService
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
    registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
      override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (activity is HomeCarouselActivity) mainActivities++
      }

      override fun onActivityDestroyed(activity: Activity) {
        if (activity is HomeCarouselActivity) mainActivities--
      }

      override fun onActivityStarted(activity: Activity) = Unit
      override fun onActivityResumed(activity: Activity) = Unit
      override fun onActivityPaused(activity: Activity) = Unit
      override fun onActivityStopped(activity: Activity) = Unit
      override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    })
    FirebaseApp.initializeApp(this)
    tools.AppStateMonitor.register(this)
    user = getPreferences().getString(USER_INFO, null)
      ?.let { User(JsonUtil.fromJson(it.toByteArray(), UserInfo::class.java)) }
      ?: User(User.ANONYMOUS_UID)
    // the signed-in user's magazines come with the user, for the screens that look them up (invite, edit)
    if (!user.isAnonymous) user.refreshMagazines {}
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

  fun appContext(): Context = applicationContext

  fun isDebugBuild(): Boolean = applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0

  fun getPreferences(): SharedPreferences = getSharedPreferences("app", Context.MODE_PRIVATE)

  fun currentUser(): User = user

  /** Signs [info]'s account in (or out, with the anonymous account) and keeps it for the next start. */
  fun setSignedIn(info: UserInfo?) {
    user = info?.let(::User) ?: User(User.ANONYMOUS_UID)
    if (!user.isAnonymous) user.refreshMagazines {}
    AdjustTracker.addUidParameter(user.uid)
    getPreferences().edit().putString(USER_INFO, info?.let(JsonUtil::toJson)).apply()
    // The server's in-app messages for the account
    UserCommsHelper.fetchFromServer()
  }

  fun getApiClient(): ApiClient = client

  /**
   * The name to show for [service]: the fediverse (with the account's server [name] when known), or
   * the app itself for any other.
   */
  fun serviceDisplayName(service: String?, name: String?): String = when {
    service == "activity" && name != null -> getString(R.string.service_fediverse_on_format, name)
    service == "activity" -> getString(R.string.service_fediverse)
    else -> getString(R.string.app_name)
  }

  fun networkManager(): ApiClient = client

  fun analytics(): Analytics = Analytics

  fun getNetwork(): ApiClient = client

  /** The service [service] ("flipboard" the app's own, "activity" the fediverse, ...), or null for none. */
  fun getConfigService(service: String?): ConfigService? = when (service) {
    "flipboard" -> ConfigService(service, getString(R.string.app_name))
    "activity" -> ConfigService(service, getString(R.string.service_name_fediverse))
    "bluesky" -> ConfigService(service, getString(R.string.service_name_bluesky))
    else -> null
  }

  /** The icon of [service] on the server [domain] (a fediverse server), for menus: the server's own icon. */
  fun getServiceIconUrl(service: String?, domain: String?): String? = domain?.takeIf { service == "activity" }?.let { "https://$it/favicon.ico" }

  /** Settings of the item menus; each may be turned off in the preferences. */
  fun isShowLessTopicsEnabled(): Boolean = getPreferences().getBoolean("show_less_topics_enabled", true)

  fun isBoardsApiEnabled(): Boolean = getPreferences().getBoolean("boards_api_enabled", true)

  fun isContentTuningEnabled(): Boolean = getPreferences().getBoolean("content_tuning_enabled", true)

  /** The partner build that only shows content; this one is not. */
  fun isReadOnly(): Boolean = false

  /** Section headers in toolbars go at the end (right-to-left layouts). */
  fun isHeaderAtEnd(): Boolean = resources.configuration.layoutDirection == android.view.View.LAYOUT_DIRECTION_RTL

  private var mainActivities = 0

  /** Whether the home screen is among the open screens. */
  fun isMainActivityRunning(): Boolean = mainActivities > 0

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

  fun isTablet(): Boolean = !isPhone()

  /** The partner build that opens the app's launcher for more stories; this one is not. */
  fun isBriefingPlus(): Boolean = false

  private val itemCache = ItemCache()

  fun getItemCache(): ItemCache = itemCache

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
