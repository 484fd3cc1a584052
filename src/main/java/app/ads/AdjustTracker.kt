/*
 * Sets up the Adjust SDK in production mode and handles its deferred deep links and attribution
 * changes. The deferred-link handler appends a tracker token to the link and logs a usage event.
 * It also passes the link's navigation fields to DeepLinkAttribution and may store a promotion id.
 * The attribution listener keeps the tracker token, campaign and ad group in shared preferences,
 * and the deep-link handler reads that stored token back.
 */
package app.ads

import android.content.Context
import android.net.Uri
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import deeplink.DeepLinkAttribution
import flipboard.service.FlipboardApp
import flipboard.toolbox.usage.UsageEvent
import prefs.PrefDelegates

object AdjustTracker {
	@JvmStatic
	fun initAdjust(context: Context, appToken: String) {
		val config = AdjustConfig(context, appToken, AdjustConfig.ENVIRONMENT_PRODUCTION)

		// Both listeners must be set on the config before initSdk.
		config.setOnDeferredDeeplinkResponseListener { uri -> onDeferredDeeplink(uri) }
		config.setOnAttributionChangedListener { attribution -> onAttributionChanged(attribution) }
		Adjust.initSdk(config)
		// From here on, every Adjust callback carries the current user's uid as a global
		// parameter.
		addUidParameter(FlipboardApp.getInstance().currentUser().uid)
	}

	// Returns false so the SDK does not open the deferred deep link itself
	private fun onDeferredDeeplink(uri: Uri): Boolean {
		// The link is processed inside the attribution callback, and that callback supplies a
		// token when none is stored yet.
		Adjust.getAttribution { attribution ->
			var updatedUri = uri
			if (token != null) {
				updatedUri = updatedUri.buildUpon().appendQueryParameter("adjust_t", token).build()
			} else {
				val trackerToken = attribution.trackerToken
				if (trackerToken != null) {
					token = trackerToken
					updatedUri = updatedUri.buildUpon().appendQueryParameter("adjust_t", token).build()
				}
			}

			val from = updatedUri.getQueryParameter("from")
			val urlSectionId = updatedUri.getQueryParameter("section_id")
			val sourceURL = updatedUri.getQueryParameter("refer_url")
			UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
				.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.adjust_deep_link)
				.set(UsageEvent.CommonEventData.url, updatedUri.toString())
				.set(UsageEvent.CommonEventData.method, if (InstallState.isExistingUser()) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user).apply {
					// Optional fields are added to the event only when the link carries them.
					from?.let { set(UsageEvent.CommonEventData.nav_from, it) }
					urlSectionId?.let { set(UsageEvent.CommonEventData.section_id, it) }
					sourceURL?.let { set(UsageEvent.CommonEventData.refer_url, it) }
				}
				.submit()

			DeepLinkAttribution.apply {
				setNavFrom(from)
				// A link with from=home and no section_id falls back to the cover stories section.
				setSectionId(if (urlSectionId == null && from == "home") "flipboard/coverstories" else urlSectionId)
				setUrl(updatedUri.toString())
				setReferUrl(sourceURL)
			}
			val promoToken = updatedUri.getQueryParameter("promotion_id")
			// The promotion id is kept only for links with from=promotion that also carry a
			// promotion_id.
			if (from == "promotion" && promoToken != null) {
				FlipboardApp.getInstance().getPreferences().edit().putString("install_promotion_id", promoToken).apply()
			}
		}
		return false
	}

	private fun onAttributionChanged(attribution: AdjustAttribution) {
		// Every attribution change overwrites all three stored values.
		token = attribution.trackerToken
		adCampaign = attribution.campaign
		adGroup = attribution.adgroup
	}

	fun addUniqueIdParameter(udid: String) {
		Adjust.addGlobalCallbackParameter("unique_id", udid)
	}

	fun addUidParameter(uid: String) {
		Adjust.addGlobalCallbackParameter("uid", uid)
	}

	/**
	 * Backed by preferences, so the values persist and both listeners read and write the same
	 * token.
	 */
	var token by PrefDelegates.string(FlipboardApp.getInstance().getPreferences(), "adjust_token")
	var adCampaign by PrefDelegates.string(FlipboardApp.getInstance().getPreferences(), "adjust_ad_campaign")
	var adGroup by PrefDelegates.string(FlipboardApp.getInstance().getPreferences(), "adjust_ad_group")
}
