package support

import android.app.Activity
import android.app.Application
import app.ads.CrashReporter
import com.helpshift.All
import com.helpshift.Core
import com.helpshift.exceptions.InstallException
import com.helpshift.support.Support

/**
 * The support desk (Helpshift's SDK): conversations with support, FAQs, and their push messages.
 * Metadata comes as `tags` and `customIssueFields` (name to a map with its `value`), which go to
 * the SDK as its custom metadata. Until the SDK has accepted an install, calls are ignored.
 */
object HelpshiftClient {
  /** The support account's API key; this placeholder stands in for the real one. */
  private const val API_KEY = "<helpshift-api-key>"

  private lateinit var application: Application
  private var installed = false

  /** Installs the SDK for [platformId] at [domain]; an install the SDK refuses is reported, not thrown. */
  fun install(application: Application, platformId: String, domain: String, options: Map<String, Any>) {
    this.application = application
    Core.init(All.getInstance())
    try {
      Core.install(application, API_KEY, domain, platformId, options)
      installed = true
    } catch (e: InstallException) {
      CrashReporter.logNonFatal(e)
    }
  }

  /** Identifies the user by `userId`, `userName` and `userEmail`. */
  fun login(identity: Map<String, String?>) {
    if (installed) Core.login(identity["userId"], identity["userName"], identity["userEmail"])
  }

  fun logout() {
    if (installed) Core.logout()
  }

  fun showConversation(activity: Activity, metadata: Map<String, Any>) {
    if (installed) Support.showConversation(activity, config(metadata))
  }

  fun showFaqs(activity: Activity, metadata: Map<String, Any>) {
    if (installed) Support.showFAQs(activity, config(metadata))
  }

  fun showSingleFaq(activity: Activity, publishId: String, metadata: Map<String, Any>) {
    if (installed) Support.showSingleFAQ(activity, publishId, config(metadata))
  }

  fun handlePush(data: Map<String, String>) {
    if (installed) Core.handlePush(application, data)
  }

  fun registerPushToken(token: String) {
    if (installed) Core.registerDeviceToken(application, token)
  }

  private fun config(metadata: Map<String, Any>): Map<String, Any> {
    val custom = HashMap<String, Any>()
    metadata["tags"]?.let { custom[Support.TagsKey] = it }
    (metadata["customIssueFields"] as? Map<*, *>)?.forEach { (name, field) ->
      (field as? Map<*, *>)?.get("value")?.let { custom[name as String] = it }
    }
    return mapOf(Support.CustomMetadataKey to custom)
  }
}
