/*
 * Covers the AdUtils helpers: event reporting from the page bridge through ADEventReport, scaling
 * that keeps the aspect ratio, tablet detection, network class mapping, uuid validation and JSON
 * fallbacks.
 */
package com.galrovel.android.sdk.zplayad.utils.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.galrovel.android.sdk.zplayad.GalrovelAD;
import com.galrovel.android.sdk.zplayad.SdkTestCase;
import com.galrovel.android.sdk.zplayad.ads.ADScriptInterface;
import com.galrovel.android.sdk.zplayad.model.Size;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class AdUtilsTest extends SdkTestCase {

	@Test
	public void jsReportedEventReachesTheAdServiceThroughADEventReport() throws Exception {
		GalrovelAD.init(activity, "event-test");
		// The event that reaches the server also carries appKey from init and the device's OS
		// version.
		new ADScriptInterface(activity).reportADEvent("ban-001", "2", "1", "standin", "click-1", "target-1", "show-url",
				"click-url", "0.05", "p1", "p2", "p3", "p4");
		assertTrue(await(() -> server.events.size() == 1));
		Map<String, String> event = lastEvent();
		assertEquals("event-test", event.get("appKey"));
		assertEquals("ban-001", event.get("adID"));
		assertEquals("1", event.get("eventType"));
		assertEquals(Build.VERSION.RELEASE, event.get("osVersion"));
		assertEquals("p4", event.get("param4"));
	}

	private static void assertSize(int width, int height, Size size) {
		assertEquals(width + "x" + height, size.getWidth() + "x" + size.getHeight());
	}

	@Test
	public void scaleToFitKeepsTheRatioWithinTheBounds() {
		// The size already fits the bounds, so it is kept as it is rather than enlarged to fill
		// them.
		assertSize(100, 50, AdUtils.scaleToFit(100, 50, 200, 200));
		// The width is the limit: 400 shrinks to 200, which halves the height to 50.
		assertSize(200, 50, AdUtils.scaleToFit(400, 100, 200, 200));
		// The height is the limit: 400 shrinks to 200, which halves the width to 50.
		assertSize(50, 200, AdUtils.scaleToFit(100, 400, 200, 200));
	}

	@Test
	public void tabletsHaveEightInchesOrMore() {
		// The inch figures match the pixel diagonal divided by 160 dpi per unit of density:
		// √(1280² + 800²) ≈ 1509, and 1509 / 160 ≈ 9.4.
		assertEquals(1, AdUtils.isTabletSize(1280, 800, 1f)); // 9.4 inches
		// √(1080² + 1920²) ≈ 2203, and 2203 / 480 ≈ 4.6, which is under eight inches.
		assertEquals(0, AdUtils.isTabletSize(1080, 1920, 3f)); // 4.6 inches
	}

	@Test
	public void networkEnvMapsTheConnection() {
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_GPRS);
		assertEquals(0, AdUtils.getNetworkEnv(activity));
		shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_HSPA);
		assertEquals(1, AdUtils.getNetworkEnv(activity));
		shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		assertEquals(2, AdUtils.getNetworkEnv(activity));
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		// The network type is still LTE, yet with no SIM present the result is 0.
		assertEquals(0, AdUtils.getNetworkEnv(activity));
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// A connected Wi-Fi network gives 3 even though no SIM is present.
		assertEquals(3, AdUtils.getNetworkEnv(activity));
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null); // a device without Wi-Fi
		// With Wi-Fi gone, the result falls back to the SIM check, which still fails, so it is 0.
		assertEquals(0, AdUtils.getNetworkEnv(activity));
	}

	@Test
	public void uuidNeedsThirtyTwoCharacters() {
		assertFalse(AdUtils.hasUuid(activity));
		// At 31 characters it is one short, so it counts as no uuid.
		AdUtils.saveUuid(activity, "0123456789abcdef0123456789abcde");
		assertFalse(AdUtils.hasUuid(activity));
		// An invalid stored uuid reads back as an empty string.
		assertEquals("", AdUtils.getUuidOrEmpty(activity));
		AdUtils.saveUuid(activity, "0123456789abcdef0123456789abcdef");
		assertEquals("0123456789abcdef0123456789abcdef", AdUtils.getUuidOrEmpty(activity));
	}

	@Test
	public void jsonHelpersFallBack() throws Exception {
		// Empty input does not throw, and each getter below still returns an answer.
		JSONObject broken = AdUtils.toJsonObject("");
		// A missing key reads as the string "null", not as Java null.
		assertEquals("null", AdUtils.getJsonString(broken, "code"));
		assertEquals("-111", AdUtils.getJsonString(AdUtils.getJsonObject(broken, "msg"), "code"));
		// Unlike "msg", a missing "data" object comes back as null, so callers must check for it.
		assertNull(AdUtils.getJsonObject(broken, "data"));
		// The check trims and ignores case: " Null " counts as empty, while "0" does not.
		assertTrue(AdUtils.isNullOrEmpty(" Null "));
		assertFalse(AdUtils.isNullOrEmpty("0"));
	}
}
