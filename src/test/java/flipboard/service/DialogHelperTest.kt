/*
 * Checks DialogHelper's fragment-based dialogs and ServiceLoginCallback.relogin on a plain
 * activity from newActivity. Dialogs are found by fragment tag in the support fragment manager.
 * idle() follows each call, so pending fragment transactions commit before the assertions read
 * them.
 */
package flipboard.service

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import dialogs.ProgressDialog
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.gui.findText
import flipboard.gui.idleUntil
import flipboard.gui.newActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DialogHelperTest {
  private val activity = newActivity().get()
  private val fragments get() = activity.supportFragmentManager

  /**
   * A condition that is already true makes idleUntil a single drain of pending main-thread work.
   */
  private fun idle() = idleUntil { true }

  /**
   * Null when no fragment has the tag; the cast fails if the fragment is not a DialogFragment.
   */
  private fun dialog(tag: String) = (fragments.findFragmentByTag(tag) as DialogFragment?)?.dialog

  private fun shows(tag: String, text: String) = dialog(tag)!!.window!!.decorView.findText(text) != null

  @Test
  fun progressDialogsShowOnceAndGoByTag() {
    DialogHelper.showLoading(activity)
    idle()
    DialogHelper.showLoading(activity)
    DialogHelper.showAuthenticating(activity)
    idle()
    assertFalse((fragments.findFragmentByTag("loading") as ProgressDialog).isCancelable)
    // A second showLoading, even before an idle, still leaves one "loading" fragment, while
    // authenticating lives under its own tag.
    assertEquals(1, fragments.fragments.count { it.tag == "loading" })
    assertTrue(shows("loading", "Loading…") && shows("authenticating", "Signing in…"))

    // The dismissal is asynchronous and takes effect only after the idle.
    DialogHelper.dismissFragmentAsync(activity, "loading")
    idle()
    assertNull(dialog("loading"))
  }

  @Test
  fun errorDialogReplacesTheLastOneAndMayFinishTheScreen() {
    DialogHelper.showError(activity, "Could not load", "First", false)
    idle()
    DialogHelper.showError(activity, "Could not load", "Second", true)
    idle()
    // A new error replaces the last one under the same "error" tag.
    assertEquals(1, fragments.fragments.count { it.tag == "error" })
    assertTrue(shows("error", "Second"))
    assertFalse(activity.isFinishing)
    (dialog("error") as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    idle()
    // The true flag on the second error makes its positive button finish the activity.
    assertTrue(activity.isFinishing)
  }

  @Test
  fun reloginOpensTheServiceSignIn() {
    object : ServiceLoginCallback() {
      override fun getActivity(): FlipboardActivity = this@DialogHelperTest.activity
      override fun onSuccess(result: Map<String, Any>?) = Unit
      override fun onError(message: String?) = Unit
    }.relogin("Example Social", "examplesocial")
    idle()
    val relogin = shadowOf(activity).nextStartedActivity
    assertEquals(ServiceLoginActivity::class.java.name, relogin.component!!.className)
    assertEquals("examplesocial", relogin.getStringExtra("service"))

    val serviceLogin = Robolectric.buildActivity(ServiceLoginActivity::class.java, relogin).setup().get()
    val signIn = shadowOf(serviceLogin).nextStartedActivityForResult.intent
    assertEquals(AccountLoginActivity::class.java.name, signIn.component!!.className)
    // The sign-in screen gets the service id "examplesocial" as its title extra.
    assertEquals("examplesocial", signIn.getStringExtra("title"))
  }
}
