package app.ads

import android.os.Build

/** Whether this device plays video ads. */
object VideoAdSupport {
  fun canPlayVideo(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
}
