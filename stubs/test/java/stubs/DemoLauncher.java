/*
 * Starts the demo app under Robolectric with the stand-ins, doing the host's part and no more:
 * it starts the stand-in server and points the proxy settings at it, launches the manifest's
 * launcher activity (Main22), runs the main looper and the started services, launches the
 * activities the app starts, prints the app's log lines, and after a bounded time prints the
 * activity and any dialog on screen. Run: mvn -q test-compile exec:java (see README).
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DemoLauncher {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		new StandInServer(0).useAsProxy();
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = null;
		long end = System.currentTimeMillis() + 8000;
		while (intent != null || System.currentTimeMillis() < end) {
			if (intent != null) {
				System.out.println("[host] launching " + intent.getComponent().getClassName());
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				activity = Robolectric.buildActivity(type, intent).setup().get();
			}
			Host.runUntil(() -> false, 100);
			intent = shadowOf(activity).getNextStartedActivity();
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("[host] activity on screen: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
		System.out.println("[host] dialog on screen: " + (dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView().findViewById(android.R.id.content) : "none"));
	}
}
