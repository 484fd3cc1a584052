package common

import android.content.Context
import android.content.pm.ApplicationInfo

object ThemeUtils {
  /** A bundled edition: the app came preinstalled on the device's system image. */
  fun isBundled(context: Context): Boolean = context.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0
}
