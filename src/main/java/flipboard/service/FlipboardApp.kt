package flipboard.service

import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.firebase.FirebaseApp
import common.AccountEvents
import flipboard.util.Log2

/**
 * The application: the app-wide singleton that owns the local database and the app's services.
 */
class FlipboardApp : Application() {

  /** The local database; see [SCHEMA]. */
  val database: SQLiteDatabase by lazy { DatabaseOpenHelper(this).writableDatabase }

  override fun onCreate() {
    super.onCreate()
    instance = this
    registerActivityLifecycleCallbacks(AccountEvents)
    FirebaseApp.initializeApp(this)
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
