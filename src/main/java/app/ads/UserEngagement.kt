/*
 * Keeps user-engagement heuristics in app preferences: the last crash time, detail views since
 * that crash, and recent launch timestamps. The happy-user check combines these with thresholds
 * from the current Config, so it depends on the launch, detail-view and crash calls having
 * recorded data. A separate in-memory flag lets one caller set a pending crash mark and another
 * consume it.
 */
package app.ads

import android.annotation.SuppressLint
import common.ImageLoader
import flipboard.service.Config
import flipboard.service.FlipboardApp

object UserEngagement {

  /**
   * Held only in memory, so it is lost when the process ends; both accessors are synchronized on
   * this object.
   */
  private var pendingCrashFlag = false

  /**
   * Returns the pending flag and clears it.
   */
  @JvmStatic
  @Synchronized
  fun consumePendingFlag(): Boolean {
    // Reading and clearing under one lock means only one caller gets true for each set.
    val flag = pendingCrashFlag
    pendingCrashFlag = false
    return flag
  }

  @JvmStatic
  @Synchronized
  fun setPendingFlag(flag: Boolean) {
    pendingCrashFlag = flag
  }

  /**
   * A missing set counts as zero launches. Old entries are pruned only when a launch is recorded.
   */
  private fun countRecentLaunches(): Int {
    val launches = ImageLoader.getStringSet(FlipboardApp.getInstance().getPreferences(), "active_user_key_app_launches")
    return launches?.size ?: 0
  }

  @JvmStatic
  fun isHappyUser(): Boolean {
    val preferences = FlipboardApp.getInstance().getPreferences()
    val configSetting = Config.current()
    // Zero means no crash time has been stored; the first call stores now, so a fresh install must
    // then wait the full minimum days.
    var lastCrashMillis = preferences.getLong("happy_user_key_last_crash", 0L)
    if (lastCrashMillis == 0L) {
      lastCrashMillis = System.currentTimeMillis()
      FlipboardApp.getInstance().getPreferences().edit().putLong("happy_user_key_last_crash", lastCrashMillis).apply()
    }
    // All four conditions must hold. For example, a minimum of 3 days needs 3 × 86_400_000 =
    // 259_200_000 ms since the last crash. The locale check is skipped when the config setting is
    // false.
    return ((System.currentTimeMillis() - lastCrashMillis) >= (configSetting.happyUserMinimumDaysSinceLastCrash * 86_400_000L))
           && (preferences.getInt("happy_user_key_detail_views_since_last_crash", 0) >= configSetting.happyUserMinimumDetailViewsSinceLastCrash)
           && (!configSetting.happyUserHasOwnLocale || UserAgentFormatter.isLocaleSupported())
           && (countRecentLaunches() >= configSetting.activeUserMinimumAppUsesLastPeriod)
  }

  @JvmStatic
  fun recordAppLaunch() {
    // Would be nicer to use a long set, but Android prefs don't support that, sigh
    val existingLaunchRecord: Set<String> = ImageLoader.getStringSet(FlipboardApp.getInstance().getPreferences(), "active_user_key_app_launches") ?: emptySet()

    // With a period of 7 days, launches older than 604_800_000 ms are dropped before the new one
    // is added.
    val settings = Config.current()

    // Prune history of older elements
    val recentLaunches = existingLaunchRecord.map { it.toLong() }.filter { (System.currentTimeMillis() - it) < (settings.activeUserMinimumAppUsesPeriod * 86_400_000L) }

    // Timestamps are stored as strings in a set, so two launches in the same millisecond collapse
    // into one.
    val newSet = recentLaunches.map { it.toString() }.toMutableSet().apply {
      add(System.currentTimeMillis().toString())
    }

    FlipboardApp.getInstance().getPreferences().edit().putStringSet("active_user_key_app_launches", newSet).apply()
  }

  /**
   * Record a crash now and reset the detail view count since the last crash.
   */
  @JvmStatic
  @SuppressLint("CommitPrefEdits")
  fun resetCrashStats() {
    // Commit writes synchronously, unlike apply elsewhere here. Removing the count makes later
    // reads default to 0.
    FlipboardApp.getInstance().getPreferences().edit()
        .putLong("happy_user_key_last_crash", System.currentTimeMillis())
        .remove("happy_user_key_detail_views_since_last_crash")
        .commit()
  }

  /**
   * Bump the detail view count for user engagement heuristics.
   */
  @JvmStatic
  fun recordDetailView() {
    // Starts from 0 when no count is stored, so the first view after a crash reset stores 1.
    FlipboardApp.getInstance().getPreferences().edit()
        .putInt("happy_user_key_detail_views_since_last_crash",
            FlipboardApp.getInstance().getPreferences().getInt("happy_user_key_detail_views_since_last_crash", 0) + 1)
        .apply()
  }
}
