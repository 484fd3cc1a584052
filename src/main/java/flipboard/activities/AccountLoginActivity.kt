/*
 * Draws the form with Compose. The typed user name and password live in the composition, while
 * error lives on the activity so the network callback can set it and the form redraws. login sends
 * the credentials on an io thread and handles the answer on the main thread, where success records
 * the account and ends the screen with RESULT_OK. startLogin, called from another screen, launches
 * this one through a one-time result registration and turns its result code into a LoginResult.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import common.AccountEvents
import flipboard.core.R
import flipboard.service.FlipboardApp
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import login.LoginResult

/**
 * Signs an account in with its user name and password. Finishes with RESULT_OK once signed in.
 */
class AccountLoginActivity : FlipboardActivity() {

  private var error by mutableStateOf<String?>(null)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val title = intent.getStringExtra(EXTRA_TITLE)
    setContent {
      MaterialTheme {
        var username by remember { mutableStateOf("") }
        var password by remember { mutableStateOf("") }
        Column(Modifier.padding(16.dp)) {
          // With no request, or a request without a title, the default sign-in title is shown.
          Text(title ?: stringResource(R.string.sign_in_title), style = MaterialTheme.typography.h6)
          TextField(username, { username = it }, label = { Text(stringResource(R.string.username_hint)) })
          TextField(
            password, { password = it },
            label = { Text(stringResource(R.string.password_hint)) },
            visualTransformation = PasswordVisualTransformation(),
          )
          error?.let { Text(it, color = MaterialTheme.colors.error) }
          Button({ login(username, password) }) { Text(stringResource(R.string.sign_in_button)) }
        }
      }
    }
  }

  private fun login(username: String, password: String) {
    val app = FlipboardApp.getInstance()
    app.getApiClient().api().login(username, password, null)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({ info ->
        if (info.success) {
          app.setSignedIn(info)
          AccountEvents.onUserChanged(false)
          // The result is set even when the screen stays open, so it reaches the caller once the
          // user leaves.
          setResult(Activity.RESULT_OK)
          // The extra defaults to true when absent, so the screen closes unless the caller asked
          // otherwise.
          if (intent.getBooleanExtra(EXTRA_FINISH_ON_LOGIN, true)) finish()
        } else {
          // A refused sign-in and a failed request (the error callback) show the same message.
          error = getString(R.string.sign_in_failed)
        }
      }, { error = getString(R.string.sign_in_failed) })
  }

  companion object {
    private const val EXTRA_TITLE = "title"
    private const val EXTRA_FINISH_ON_LOGIN = "finish_on_login"
    /**
     * Counts calls for the whole process, which makes each registration key unique.
     */
    private var requests = 0

    /**
     * Opens the sign-in screen over [activity]; [onResult] tells how it ended. The screen closes
     * once signed in unless [finishOnLogin] is false (then when the user leaves it); [requestCode]
     * tells the caller's sign-ins apart.
     */
    fun startLogin(
      activity: FlipboardActivity,
      navFrom: String,
      request: LoginRequest? = null,
      finishOnLogin: Boolean = true,
      requestCode: Int = 0,
      onResult: (LoginResult) -> Unit,
    ) {
      // Declared lateinit because the callback refers to launcher, which exists only once register
      // returns.
      lateinit var launcher: ActivityResultLauncher<Intent>
      // Registering on the registry directly, instead of through registerForActivityResult, allows
      // this to run after onCreate. The counter keeps keys distinct: requestCode 0 gives
      // login_0_0, then login_0_1.
      launcher = activity.activityResultRegistry.register("login_${requestCode}_${requests++}", ActivityResultContracts.StartActivityForResult()) {
        // Unregistered after its single result, so registrations do not accumulate in the
        // registry.
        launcher.unregister()
        // Only RESULT_OK counts as signed in; leaving with back gives RESULT_CANCELED, which
        // becomes false.
        onResult(LoginResult(it.resultCode == Activity.RESULT_OK))
      }
      launcher.launch(
        Intent(activity, AccountLoginActivity::class.java).putExtra(EXTRA_TITLE, request?.title).putExtra("nav_from", navFrom)
          .putExtra(EXTRA_FINISH_ON_LOGIN, finishOnLogin)
      )
    }
  }
}
