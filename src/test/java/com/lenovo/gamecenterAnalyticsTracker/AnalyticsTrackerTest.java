/*
 * Tests how tracked events reach the stats service through EventTracker and AnalyticsTracker. The
 * outcome of each event shows up as a "com.android.bro.tracker" broadcast whose "tracker" extra
 * holds a tip made of the type, the action and an outcome word. The upload carries the category,
 * action, version name, type and app key, and it goes ahead without the phone-state permission.
 * The gamecenter.api.debug property switches the URL once the singleton is released. SendTask
 * results are checked against a local HttpServer, and EventParams' index bounds and copy are
 * checked too.
 */
package com.lenovo.gamecenterAnalyticsTracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.galrovel.android.sdk.zplayad.SdkTestCase;
import com.galrovel.android.sdk.zplayad.utils.tracker.EventTracker;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;

public class AnalyticsTrackerTest extends SdkTestCase {

	@After
	public void clearDebugSetting() {
		// Clears the property after each test; debugSettingPicksTheStagingService sets it, and
		// clearing it keeps it out of other tests.
		System.clearProperty("gamecenter.api.debug");
	}

	private String trackerTip() {
		Context app = activity.getApplicationContext();
		// Returns the "tracker" extra of the first matching broadcast, or null if there is none,
		// so a test only ever sees the earliest tip.
		return shadowOf((android.app.Application) app).getBroadcastIntents().stream()
				.filter(i -> i.getAction().equals("com.android.bro.tracker")).map(i -> i.getStringExtra("tracker"))
				.findFirst().orElse(null);
	}

	@Test
	public void trackedShowReachesTheStatsServiceAndBroadcastsSuccess() throws Exception {
		EventTracker.track(activity.getApplicationContext(), "show", "banner");
		assertTrue(await(() -> trackerTip() != null));
		// The tip puts type:action after a fixed prefix, then a comma and the outcome word.
		assertEquals("[LenovoTracker]banner:show,成功", trackerTip());
		Map<String, String> upload = server.uploads.get(0);
		assertEquals("lestore", upload.get("eventCategory"));
		assertEquals("show", upload.get("eventAction"));
		assertEquals("1.0.1", upload.get("VersionName"));
		assertEquals("banner", upload.get("Type"));
		assertEquals("demo-app-key", upload.get("openappId"));
	}

	@Test
	public void uploadGoesOnWithoutThePhoneStatePermission() throws Exception {
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		EventTracker.track(activity.getApplicationContext(), "show", "banner");
		assertTrue(await(() -> trackerTip() != null));
		assertEquals("[LenovoTracker]banner:show,成功", trackerTip());
	}

	@Test
	public void unreachableStatsServiceBroadcastsFailure() throws Exception {
		// With the server stopped, the upload cannot connect and the tip carries the failure word.
		server.stop();
		EventTracker.track(activity.getApplicationContext(), "click", "Interstitial");
		assertTrue(await(() -> trackerTip() != null));
		assertEquals("[LenovoTracker]Interstitial:click,失败", trackerTip());
	}

	@Test
	public void debugSettingPicksTheStagingService() throws Exception {
		// Drops the current instance, so that the next getInstance, called after the property is
		// set, builds its URL from the staging host.
		AnalyticsTracker.getInstance(activity).release();
		System.setProperty("gamecenter.api.debug", "true");
		assertEquals("http://staging-stats.example/business/data_commit!execute.action", AnalyticsTracker.getInstance(activity).url);
		EventTracker.track(activity.getApplicationContext(), "show", "Interstitial");
		assertTrue(await(() -> trackerTip() != null));
		assertEquals("[LenovoTracker]Interstitial:show,成功", trackerTip());
	}

	@Test
	public void sendTaskSucceedsOnlyOnAStatusSuccessOrAJsonArray() throws Exception {
		// Holds the status code and the body; an array lets the handler read the values each case
		// writes.
		String[] answer = new String[2];
		AtomicInteger requests = new AtomicInteger();
		HttpServer stats = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		stats.createContext("/", exchange -> {
			requests.incrementAndGet();
			byte[] body = answer[1].getBytes();
			// For an empty body, a length of -1 tells HttpServer to send no response body.
			exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		stats.start();
		AnalyticsTracker tracker = AnalyticsTracker.getInstance(activity);
		// Points the singleton's url and listener at this local server and this test.
		tracker.url = "http://127.0.0.1:" + stats.getAddress().getPort() + "/";
		AtomicReference<Boolean> result = new AtomicReference<>();
		tracker.listener = result::set;
		// Each row holds the status, the body and the expected result: only a 200 with "[]"
		// succeeds, while a "fail" status, a non-JSON body, 500 and 404 all fail.
		String[][] cases = {{"200", "[]", "true"}, {"200", "{\"status\":\"fail\"}", "false"}, {"200", "ok", "false"},
				{"500", "", "false"}, {"404", "", "false"}};
		try {
			for (String[] c : cases) {
				answer[0] = c[0];
				answer[1] = c[1];
				// Reset before each run, so that await waits for this case's own answer.
				result.set(null);
				new SendTask(tracker, "lestore", "show", null, true).run();
				assertTrue(await(() -> result.get() != null));
				assertEquals(c[0] + " " + c[1], Boolean.valueOf(c[2]), result.get());
			}
			// a task that reports no result tries three times and stays silent
			result.set(null);
			requests.set(0);
			// The answer is still the 404 from the last case, so this task fails, makes 3 requests
			// and leaves the listener untouched.
			new SendTask(tracker, "lestore", "show", null, false).run();
			// Runs any work posted to the main looper before the requests are counted.
			shadowOf(activity.getMainLooper()).idle();
			assertEquals(3, requests.get());
			assertNull(result.get());
		} finally {
			stats.stop(0);
		}
	}

	@Test
	public void eventParamsHoldFiveEntriesFromIndexOne() {
		EventParams params = new EventParams();
		// Indices 1 to 5 are accepted and stored at 0 to 4, so setEntry(5) is read back by
		// getKey(4); 0, 6, an empty value and out-of-range reads are rejected or give null. The
		// copy stays independent of later changes.
		assertFalse(params.setEntry(0, "key", "value"));
		assertFalse(params.setEntry(6, "key", "value"));
		assertFalse(params.setEntry(1, "key", ""));
		assertTrue(params.setEntry(5, "fifth", "value"));
		assertEquals("fifth", params.getKey(4));
		assertNull(params.getKey(5));
		assertNull(params.getValue(-1));
		EventParams copy = params.copy();
		params.setEntry(5, "fifth", "changed");
		assertEquals("value", copy.getValue(4));
	}
}
