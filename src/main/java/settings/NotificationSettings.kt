package settings

import android.os.Build

/** The device's notification settings. */
object NotificationSettings {
  /** Per-topic notification settings need notification channels (Android 8). */
  fun isSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
}
