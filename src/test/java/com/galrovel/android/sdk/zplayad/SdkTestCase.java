package com.galrovel.android.sdk.zplayad;

import android.app.Activity;
import android.app.Dialog;

import com.fenrilor.gamesdk_demo.Main33;
import com.galrovel.android.sdk.zplayad.utils.database.DatabaseHelper;
import com.lenovo.gamecenterAnalyticsTracker.AnalyticsTracker;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.Host;
import stubs.StandInServer;

/** Runs each test against fresh stand-in services, with a plain activity of the app at hand. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
	protected StandInServer server;
	protected Activity activity;
	/** The listener calls that {@link #recording} saw, as "method" or "method:first argument". */
	protected final List<String> calls = new CopyOnWriteArrayList<>();

	@Before
	public void startApp() throws Exception {
		// each test has a new app, so the database that the last test opened goes
		Field database = DatabaseHelper.class.getDeclaredField("instance");
		database.setAccessible(true);
		database.set(null, null);
		server = new StandInServer(0).useAsProxy();
		activity = Robolectric.buildActivity(Main33.class).setup().get();
	}

	@After
	public void stopApp() {
		server.stop();
		AnalyticsTracker.getInstance(activity).release(); // no late tracker result reaches the next test
	}

	protected <T> T recording(Class<T> listenerType) {
		return listenerType.cast(Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[] {listenerType},
				(proxy, method, args) -> {
					calls.add(method.getName() + (args == null ? "" : ":" + args[0]));
					return null;
				}));
	}

	protected long count(String call) {
		return calls.stream().filter(c -> c.startsWith(call)).count();
	}

	protected static boolean await(BooleanSupplier condition) throws Exception {
		return Host.runUntil(condition, 10000);
	}

	protected static boolean dialogShowing() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing();
	}

	protected boolean uploaded(String action, String type) {
		return server.uploads.stream().anyMatch(u -> action.equals(u.get("eventAction")) && type.equals(u.get("Type")));
	}

	protected Map<String, String> lastEvent() {
		return server.events.get(server.events.size() - 1);
	}
}
