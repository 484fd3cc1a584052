/*
 * Converts seconds to milliseconds.
 */
package timeutil

import java.util.concurrent.TimeUnit

object TimeUtil {
  /**
   * Saturates at Long.MAX_VALUE or MIN_VALUE instead of overflowing; 90 gives 90000.
   */
  fun secondsToMillis(seconds: Long): Long = TimeUnit.SECONDS.toMillis(seconds)
}
