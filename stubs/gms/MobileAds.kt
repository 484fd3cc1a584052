// Stand-in for Google Mobile Ads' MobileAds (no served version of the SDK has the parts the app
// uses): initialize does nothing; the ad debug menu is a plain dialog naming the ad unit.
package com.google.android.gms.ads

import android.app.AlertDialog
import android.content.Context

object MobileAds {
  @JvmStatic
  fun initialize(context: Context) = Unit

  /** Shows the ad inspector for [adUnitId]: here, a dialog naming the unit. */
  @JvmStatic
  fun openDebugMenu(context: Context, adUnitId: String) {
    AlertDialog.Builder(context).setTitle("Ad debug menu").setMessage(adUnitId).setPositiveButton(android.R.string.ok, null).show()
  }
}
