package flipboard.activities

import android.app.Activity
import android.os.Bundle

/**
 * Signs the user in again to the service named in the "service" extra, through the sign-in
 * screen; finishes with RESULT_OK once signed in.
 */
class ServiceLoginActivity : FlipboardActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val navFrom = intent.getStringExtra("extra_usage_login_opened_from") ?: "service_login"
    AccountLoginActivity.startLogin(this, navFrom, LoginRequest(intent.getStringExtra("service"))) { result ->
      setResult(if (result.succeeded) Activity.RESULT_OK else Activity.RESULT_CANCELED)
      finish()
    }
  }
}
