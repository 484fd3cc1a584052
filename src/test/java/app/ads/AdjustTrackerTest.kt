/*
 * Starts the Adjust SDK as the app does and checks what AdjustTracker hands to it and takes from
 * it. startSdk has to run first in each test. The private helpers then read the SDK's state by
 * reflection, and each test polls the main looper for up to 10 seconds because the SDK answers on
 * its own threads. The @After teardown resets the default instance between tests.
 */
package app.ads

import android.Manifest
import android.net.Uri
import android.os.Looper
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustInstance
import com.adjust.sdk.AdjustTestOptions
import com.adjust.sdk.AttributionResponseData
import com.adjust.sdk.GlobalParameters
import com.adjust.sdk.IActivityHandler
import deeplink.DeepLinkAttribution
import flipboard.core.R
import flipboard.model.UserInfo
import flipboard.service.FlipboardApp
import flipboard.toolbox.usage.UsageEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdjustTrackerTest {
  private val app = FlipboardApp.getInstance()

  @After
  fun stop() = Adjust.getDefaultInstance().teardown()

  /**
   * The SDK's private activity handler, read by reflection; the attribution test feeds its answer
   * to this object.
   */
  private val sdk get() = AdjustInstance::class.java.getDeclaredField("activityHandler")
    .apply { isAccessible = true }.get(Adjust.getDefaultInstance()) as IActivityHandler

  /**
   * The uid callback parameter that the SDK keeps in its global parameters, or null before any is
   * set.
   */
  private fun uid() = (GlobalParameters::class.java.getDeclaredField("callbackParameters")
    .apply { isAccessible = true }.get(sdk.globalParameters) as Map<*, *>?)?.get("uid")

  /**
   * Starts the SDK as the app does, with the app's token. The SDK starts only with the INTERNET
   * permission, which an install grants and Robolectric grants only when asked; its requests cannot
   * be sent here (it takes HTTPS only).
   */
  private fun startSdk() {
    shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
    // Points the SDK at localhost, with teardown enabled so that stop can reset it.
    Adjust.setTestOptions(AdjustTestOptions().apply { context = app; baseUrl = "http://localhost"; teardown = true })
    AdjustTracker.initAdjust(app, app.getString(R.string.adjust_app_token))
    Adjust.onResume()
  }

  @Test
  fun signingInGivesTheSdkTheUsersUid() {
    startSdk()
    // Signing in sets the uid; the loop below waits for it to reach the SDK.
    app.setSignedIn(UserInfo().apply { uid = "1001" })
    val end = System.currentTimeMillis() + 10_000
    while (uid() != "1001" && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(20)
    }
    assertEquals("1001", uid())
  }

  @Test
  fun attributionIsKeptAndTheDeferredDeepLinkHandedOn() {
    // The answer to the SDK's attribution request is handed to it as its network layer would.
    startSdk()
    // Cleared so that single() below sees only the deep-link event.
    UsageEvent.submitted.clear()
    // section_id is percent-encoded twice, so one round of decoding gives an id that still
    // contains %2F.
    val link = "app://open?from=promotion&promotion_id=p9&section_id=flipboard%2Ftopic%252Fscience"
    // Handed straight to the handler, so no network call is needed.
    sdk.launchAttributionResponseTasks(AttributionResponseData().apply {
      attribution = AdjustAttribution().apply { trackerToken = "trk1"; campaign = "spring"; adgroup = "readers" }
      deeplink = Uri.parse(link)
    })
    val end = System.currentTimeMillis() + 10_000
    while (DeepLinkAttribution.url == null && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(20)
    }

    assertEquals(listOf("trk1", "spring", "readers"), listOf(AdjustTracker.token, AdjustTracker.adCampaign, AdjustTracker.adGroup))
    // The URL handed on is the deep link with the tracker token appended as adjust_t.
    assertEquals("$link&adjust_t=trk1", DeepLinkAttribution.url)
    assertEquals("promotion", DeepLinkAttribution.navFrom)
    assertEquals("flipboard/topic%2Fscience", DeepLinkAttribution.sectionId)
    // promotion_id is kept in the preferences under install_promotion_id.
    assertEquals("p9", app.getPreferences().getString("install_promotion_id", null))
    val event = UsageEvent.submitted.single()
    assertEquals(UsageEvent.EventDataType.adjust_deep_link, event.data[UsageEvent.CommonEventData.type])
    assertEquals(UsageEvent.MethodEventData.new_user, event.data[UsageEvent.CommonEventData.method])
  }
}
