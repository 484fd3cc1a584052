/*
 * Shows and dismisses dialog fragments on a FlipboardActivity, keyed by the fixed tags
 * "authenticating", "loading" and "error". Showing and async dismissal are posted through
 * FlipboardApp.runOnMainThread, and each posted Runnable checks activity.isActive() again because
 * the activity may have stopped before it runs. The tag is the only link between a show call and a
 * later dismissFragmentAsync call, so both must use the same string.
 */
package flipboard.service;

import dialogs.AlertDialogFragment;
import dialogs.DialogFragmentBase;
import dialogs.DialogListener;
import dialogs.ProgressDialog;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;

import flipboard.activities.FlipboardActivity;
import flipboard.core.AppResources;

public class DialogHelper {
    /**
     * Runs at once with no null or isActive check; showError calls it from inside its main-thread
     * Runnable after isActive() has passed.
     */
    static void dismissFragment(FlipboardActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public static void dismissFragmentAsync(final FlipboardActivity activity, final String tag) {
        // A null activity is ignored here rather than failing later inside the posted Runnable.
        if (activity == null) {
                return;
        }
        FlipboardApp.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isActive()) {
                    DialogFragment df = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
                    if (df != null) {
                        df.dismiss();
                    }
                }
            }
        });
    }

    private static boolean isFragmentShowing(FlipboardActivity activity, String tag) {
        // False for a null or inactive activity, so the show methods go on to post and the
        // Runnable repeats the isActive check.
        return activity != null && activity.isActive() &&
                activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    public static void showAuthenticating(final FlipboardActivity activity) {
        // This check runs before posting, so it sees only dialogs already added to the fragment
        // manager, not ones still waiting in a posted Runnable.
        if (activity == null || isFragmentShowing(activity, "authenticating")) {
            return;
        }
        FlipboardApp.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isActive()) {
                    DialogFragmentBase dialog = new ProgressDialog();
                    dialog.setMessage(AppResources.string.authenticating);
                    dialog.show(activity.getSupportFragmentManager(), "authenticating");
                }
            }
        });
    }

    public static void showError(final FlipboardActivity activity, final String title, final String msg, final boolean finishActivity) {
        if (activity == null) {
            return;
        }
        FlipboardApp.getInstance().runOnMainThread(new Runnable() {

            @Override
            public void run() {
                if (activity.isActive()) {
                    // Removes any error dialog already shown so the new one replaces it rather
                    // than stacking under the same tag.
                    dismissFragment(activity, "error");
                    AlertDialogFragment dialog = new AlertDialogFragment();
                    dialog.setTitle(title);
                    dialog.setMessage(msg);
                    dialog.setPositiveButton(AppResources.string.ok_button);
                    dialog.setListener(new DialogListener() {
                        @Override
                        public void onDismissed(DialogFragment dialog) {
                            super.onDismissed(dialog);

                            if (finishActivity) {
                                // Reads the activity from the dismissed fragment; once detached it
                                // is null and nothing is finished.
                                Activity activity = dialog.getActivity();
                                if (activity != null) {
                                    activity.finish();
                                }
                            }
                        }
                    });
                    // With finishActivity true, dismissing this dialog closes the activity through
                    // the listener above.
                    dialog.show(activity.getSupportFragmentManager(), "error");
                }
            }
        });
    }

    public static void showLoading(final FlipboardActivity activity) {
        if (activity == null || isFragmentShowing(activity, "loading")) {
            return;
        }
        FlipboardApp.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                final DialogFragmentBase dialog = new ProgressDialog();
                if (activity.isActive()) {
                    // Not cancelable by the user, so it stays until code calls
                    // dismissFragmentAsync with the "loading" tag.
                    dialog.setCancelable(false);
                    dialog.setMessage(AppResources.string.loading);
                    dialog.show(activity.getSupportFragmentManager(), "loading");
                }
            }
        });
    }
}
