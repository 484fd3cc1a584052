/*
 * Checks how UserEngagement decides on a happy user by writing its preference keys directly and
 * reading them back. Launches are kept as a string set of millisecond timestamps, and detail views
 * are counted since the last crash. The tests set the crash time and the launch set themselves, so
 * the answer can be forced without waiting for days to pass.
 */
package app.ads

import flipboard.service.FlipboardApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserEngagementTest {
  /**
   * A getter, not a stored value, so each use reads the preferences of the app instance of the
   * running test.
   */
  private val preferences get() = FlipboardApp.getInstance().getPreferences()
  /**
   * One day in milliseconds (24 × 60 × 60 × 1000), used to move launches and crashes back in time.
   */
  private val day = 86_400_000L

  /**
   * Returns the recorded launches as timestamp strings, or an empty set when the key is absent.
   */
  private fun launches() = preferences.getStringSet("active_user_key_app_launches", null).orEmpty()

  private fun launchAgain() {
    // Launches are stored in a set of timestamp strings, so two launches in the same millisecond
    // would fold into one entry; the sleep keeps each launch distinct.
    Thread.sleep(2)
    UserEngagement.recordAppLaunch()
  }

  @Test
  fun happyUserCheckAnswersFromRecordedLaunchesViewsAndCrashes() {
    // the app's start recorded this launch
    assertEquals(1, launches().size)
    // Moves the last crash 8 days back, so the time since the crash does not hold the answer back
    // and only launches and views decide it.
    preferences.edit().putLong("happy_user_key_last_crash", System.currentTimeMillis() - 8 * day).commit()
    repeat(5) { UserEngagement.recordDetailView() }
    assertEquals(5, preferences.getInt("happy_user_key_detail_views_since_last_crash", 0))
    launchAgain()
    // With 5 views, the start launch plus one more (2 launches) is not enough.
    assertFalse(UserEngagement.isHappyUser())
    launchAgain()
    // The third recorded launch turns the answer true.
    assertTrue(UserEngagement.isHappyUser())

    // launches older than the period (7 days) drop out of the record
    val old = listOf(8, 9).map { (System.currentTimeMillis() - it * day).toString() }.toSet()
    // Replaces the whole set with two launches 8 and 9 days old.
    preferences.edit().putStringSet("active_user_key_app_launches", old).commit()
    launchAgain()
    // Recording a launch drops the stale entries, so only the new launch is left.
    assertEquals(1, launches().size)
    assertFalse(UserEngagement.isHappyUser())

    // a crash starts the count again
    launchAgain()
    // Brings the count back to 3 recent launches, which is enough again.
    launchAgain()
    assertTrue(UserEngagement.isHappyUser())
    UserEngagement.resetCrashStats()
    // The reset zeroes the view count since the last crash.
    assertEquals(0, preferences.getInt("happy_user_key_detail_views_since_last_crash", 0))
    assertFalse(UserEngagement.isHappyUser())
  }

  @Test
  fun firstCheckStartsTheCrashFreeDaysAndThePendingFlagIsReadOnce() {
    // No crash time is stored in this test.
    repeat(5) { UserEngagement.recordDetailView() }
    launchAgain()
    launchAgain()
    // The first check answers false even with 5 views and 3 launches, and it stores a crash time,
    // so crash-free time starts counting from that check.
    assertFalse(UserEngagement.isHappyUser())
    assertTrue(preferences.getLong("happy_user_key_last_crash", 0) > 0)

    UserEngagement.setPendingFlag(true)
    // Reading the flag clears it: the first consume returns true and the second returns false.
    assertTrue(UserEngagement.consumePendingFlag())
    assertFalse(UserEngagement.consumePendingFlag())
  }
}
