/*
 * Listener for service results whose relogin opens the service login screen for the given service,
 * on the activity the subclass supplies.
 */
package flipboard.service;

import android.content.Intent;

import flipboard.activities.ServiceLoginActivity;
import flipboard.activities.FlipboardActivity;

import java.util.Map;

public abstract class ServiceLoginCallback implements ServiceManager.ServiceResultListener<Map<String, Object>> {
    protected abstract FlipboardActivity getActivity();

    public void relogin(final String name, final String service) {
    	// The activity is looked up only when the runnable runs, and the login screen is skipped
    	// if it is null or inactive.
    	FlipboardApp.getInstance().post(new Runnable() {
    		@Override
    		public void run() {
    			final FlipboardActivity activity = ServiceLoginCallback.this.getActivity();
    			if (activity != null && activity.isActive()) {
    				final Intent intent = new Intent(activity, ServiceLoginActivity.class);
    				intent.putExtra("service", service);
    				intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin");
    				activity.startActivity(intent);
    			}
    		}
    	});
    }
}
