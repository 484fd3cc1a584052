package flipboard.service

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseApp
import common.AccountEvents
import flipboard.core.R
import flipboard.json.JsonUtil
import flipboard.model.UserInfo
import flipboard.util.Log2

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
  }

  fun getPreferences(): SharedPreferences = getSharedPreferences("app", Context.MODE_PRIVATE)

  fun currentUser(): User = user

  /** Signs [info]'s account in (or out, with the anonymous account) and keeps it for the next start. */
  fun setSignedIn(info: UserInfo?) {
    user = info?.let(::User) ?: User(User.ANONYMOUS_UID)
    getPreferences().edit().putString(USER_INFO, info?.let(JsonUtil::toJson)).apply()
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

  fun postOnMainThread(action: () -> Unit) {
    mainHandler.post(action)
  }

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
