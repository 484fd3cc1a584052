/*
 * Connects the app to the Helpshift client: it installs it once at startup, hands over the push
 * token, and opens chat, FAQ list or single FAQ screens. Before any screen opens, the user
 * identity is synced, logging out anonymous users and logging in others with uid, email and name.
 * A metadata map of tags and custom issue fields goes with each screen. A preference flag records
 * whether the push token was given, so later starts skip fetching it, and pushes whose origin is
 * "helpshift" are routed to the client.
 */
package app.ads

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.ActivityInfo
import common.ImageLoader
import common.ThemeUtils
import flipboard.core.AppResources
import flipboard.service.Account
import flipboard.service.ContentGuide
import flipboard.service.FeedService
import flipboard.service.FlipboardApp
import flipboard.toolbox.usage.UsageEvent
import java.util.Locale
import prefs.PrefDelegates
import push.PushTokenProvider
import support.HelpshiftClient
import util.FilterSelection

object HelpshiftSupport {

  /**
   * Defaults to false, so on a fresh install the token is fetched and registered during init.
   */
  private fun createFcmTokenPreference() =
      ImageLoader.booleanPreference(FlipboardApp.getInstance().getPreferences(), "helpshift_x_fcm_key_registered", false)

  // Whether the push token has already been handed to Helpshift, kept in preferences
  private val fcmTokenRegisteredPref = PrefDelegates.lazyDelegate { createFcmTokenPreference() }
  /**
   * The delegate builds the preference on first access, so app preferences are not touched when
   * this object loads.
   */
  private var isFcmTokenRegistered by fcmTokenRegisteredPref

  /**
   * Builds the map the client receives: an array of tags and a map of custom issue fields, each
   * field a map with a "singleline" type and its value.
   */
  private fun buildMetadata(context: Context): Map<String, Any> {
    val metaData = mutableMapOf<String, Any>()

    val currentLocale = Locale.getDefault()
    // The tag list may be empty; it is sent as a typed array.
    metaData["tags"] = mutableListOf<String>().apply {
      // Set the "bundled" tag for bundled editions.
      if (ThemeUtils.isBundled(context)) {
        add("bundled")
      }
      // Add a tag with the full locale for Chinese
      if (Locale.CHINESE.language == currentLocale.language) {
        add(currentLocale.toString())
      }
    }.toTypedArray()

    // Add custom issue fields.
    metaData["customIssueFields"] = mutableMapOf<String, Any>().apply {
      put("udid", mapOf("type" to "singleline", "value" to FlipboardApp.getInstance().getUdid()))
      put("tuuid", mapOf("type" to "singleline", "value" to FlipboardApp.getInstance().getTuuid()))
      put("ui_style", mapOf("type" to "singleline",
                            "value" to FlipboardApp.getInstance().getUiStyle().name))

      // Gives a value such as "1080x2400, densityScale=2.75", width and height in pixels.
      val displayMetrics = FilterSelection.displayMetrics
      put("display_info", mapOf("type" to "singleline",
                                "value" to "${displayMetrics.widthPixels}x${displayMetrics.heightPixels}, " +
                                    "densityScale=${displayMetrics.density}"))
      // The user's font scale, without the display density.
      put("font_scale", mapOf("type" to "singleline",
                              "value" to context.resources.configuration.fontScale.toString()))
      put("content_guide_edition", mapOf("type" to "singleline", "value" to ContentGuide.getCurrentEdition()))
    }
    return metaData
  }

  /**
   * A null token is ignored and the flag stays false, so the next init fetches again.
   */
  private fun registerTokenIfPresent(token: String?) {
    token?.let(::registerPushToken)
  }

  /**
   * Runs before each screen so the client reflects the current sign-in state; email and name are
   * null when there is no "flipboard" account.
   */
  private fun updateUserIdentity() {
    val service: FeedService = FlipboardApp.getInstance().getFeedService()
    if (service.isAnonymous()) {
      HelpshiftClient.logout()
    } else {
      // The user id comes from the service, while email and name come from this account, which may
      // be absent.
      val currentAccount: Account? = service.getAccount("flipboard")
      HelpshiftClient.login(mapOf(
          "userId" to service.uid,
          "userEmail" to currentAccount?.getEmail(),
          "userName" to currentAccount?.name,
      ))
    }
  }

  /**
   * The usage event is submitted before the identity sync and the chat screen.
   */
  @JvmStatic
  fun openChat(activity: Activity, navFrom: String) {
    // Track usage
    UsageEvent.create(UsageEvent.EventAction.open_helpshift_chat, UsageEvent.EventCategory.general).apply {
      set(UsageEvent.CommonEventData.nav_from, navFrom)
      submit()
    }

    updateUserIdentity()
    // Metadata is rebuilt on every call, so it reflects the current locale, display and font
    // scale.
    HelpshiftClient.showConversation(activity, buildMetadata(activity))
  }

  @JvmStatic
  fun openConversations(activity: Activity) {
    updateUserIdentity()
    HelpshiftClient.showFaqs(activity, buildMetadata(activity))
  }

  /**
   * Must run before the push token is registered or a screen is opened, since those calls go to
   * the installed client.
   */
  fun init(application: Application) {
    val options = mutableMapOf<String, Any>()
    options["notificationIcon"] =
        AppResources.drawable.flipboard_status_bar
    // Portrait lock applies only on phones; elsewhere the orientation option is omitted.
    if (FlipboardApp.getInstance().isPhone()) {
      options["screenOrientation"] =
          ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
    // Initialize Helpshift
    HelpshiftClient.install(application,
                 if (FlipboardApp.getInstance().isAlternateBuild()) "<helpshift-platform-id-alt>" else "<helpshift-platform-id>",
                 "helpdesk.example", options)

    // Hand the push token to Helpshift only once
    if (!isFcmTokenRegistered) PushTokenProvider.fetchToken { token ->
      registerTokenIfPresent(token)
    }
  }

  /**
   * Handles the notification message.
   *
   * @param data The notification message data.
   * @return true if the message came from Helpshift and was handed to it, false otherwise.
   */
  fun handlePushData(data: Map<String, String>): Boolean {
    // A missing origin key or any other value returns false, leaving the push to other handlers.
    return if (data["origin"] == "helpshift") {
      HelpshiftClient.handlePush(data)
      true
    } else  {
      false
    }
  }

  /**
   * Sets the persisted flag, which stops init from fetching the token again on later starts.
   */
  fun registerPushToken(token: String) {
    isFcmTokenRegistered = true
    HelpshiftClient.registerPushToken(token)
  }

  /**
   * Shows one FAQ by its published id, after the same identity sync and metadata as the other
   * screens.
   */
  fun openPublishedChat(activity: Activity, publishId: String) {
    updateUserIdentity()
    HelpshiftClient.showSingleFaq(activity, publishId, buildMetadata(activity))
  }
}
