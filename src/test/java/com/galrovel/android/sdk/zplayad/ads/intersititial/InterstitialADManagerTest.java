/*
 * Tests the interstitial through the SDK's static entry points. It covers loading, showing the ad
 * scaled inside a dialog, reporting the display, closing from the page and reloading, a server
 * error code, and release while the ad is shown. Each test starts with prepare, which inits,
 * registers a recording listener and starts a load.
 */
package com.galrovel.android.sdk.zplayad.ads.intersititial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galrovel.android.sdk.zplayad.GalrovelAD;
import com.galrovel.android.sdk.zplayad.SdkTestCase;
import com.galrovel.android.sdk.zplayad.utils.support.AdUtils;

import java.util.Map;

import org.junit.Test;

public class InterstitialADManagerTest extends SdkTestCase {

	private void prepare() {
		GalrovelAD.init(activity, "interstitial-test");
		GalrovelAD.initInterstitial(activity, recording(InterstitialADListener.class));
		GalrovelAD.prepareInterstitial();
	}

	@Test
	public void showsScaledDialogReportsDisplayAndJsCloseDismissesAndReloads() throws Exception {
		prepare();
		assertTrue(await(() -> count("onInterstitialLoadComplete") == 1));
		assertTrue(calls.contains("onInterstitialHtmlLoaded:adID=int-001"));

		GalrovelAD.showInterstitial(activity);
		assertTrue(dialogShowing());
		assertTrue(calls.contains("onInterstitialShowSuccess"));
		// the 300x250 dp ad, scaled into 80% of Robolectric's 320x470 px mdpi screen
		ViewGroup.LayoutParams content = InterstitialADManager.rootLayout.getChildAt(0).getLayoutParams();
		// The width is the limit: 80% of 320 px is 256, and 250 × 256 / 300 = 213.3 gives the
		// height of 213. Eighty percent of 470 would have allowed 376.
		assertEquals(256, content.width);
		assertEquals(213, content.height);
		// Showing the ad posts exactly one event to the server.
		assertTrue(await(() -> server.events.size() == 1));
		Map<String, String> display = lastEvent();
		assertEquals("int-001", display.get("adID"));
		assertEquals("3", display.get("adType"));
		assertEquals("0", display.get("eventType"));
		assertEquals(AdUtils.getUuidOrEmpty(activity), display.get("uuid"));

		((InterstitialADInterface) shadowOf(InterstitialADManager.webView).getJavascriptInterface("InterstitialADInterface")).close();
		// This runs whatever the close queued on the main thread before the dialog is checked.
		shadowOf(activity.getMainLooper()).idle();
		assertFalse(dialogShowing());
		assertTrue(calls.contains("onInterstitialClick"));
		assertTrue(calls.contains("onInterstitialDismiss"));
		// The click is also uploaded with type Interstitial, and the next ad loads after the
		// dismissal.
		assertTrue(await(() -> uploaded("click", "Interstitial")));
		assertTrue(await(() -> calls.contains("onInterstitialHtmlLoaded:adID=int-002")));
	}

	@Test
	public void serverErrorCodeReachesLoadFailed() throws Exception {
		AdUtils.saveUuid(activity, "0123456789abcdef0123456789abcdef"); // never given out by the ad service
		prepare();
		// The failure message must carry the server's 1001 code.
		assertTrue(await(() -> calls.stream().anyMatch(c -> c.startsWith("onInterstitialLoadFailed") && c.contains("1001"))));
		assertFalse(dialogShowing());
	}

	@Test
	public void releaseClosesTheShownAdAndALateLoadErrorIsHarmless() throws Exception {
		prepare();
		assertTrue(await(() -> count("onInterstitialLoadComplete") == 1));
		GalrovelAD.showInterstitial(activity);
		WebView shown = InterstitialADManager.webView;
		WebViewClient client = shadowOf(shown).getWebViewClient();
		InterstitialADManager.release(); // as the app does when its activity is destroyed
		shadowOf(activity.getMainLooper()).idle();
		assertFalse(dialogShowing());
		// release also destroys the WebView that was on screen.
		assertTrue(shadowOf(shown).wasDestroyCalled());
		// The old client reports an error after release. The test passes only if this call does
		// not throw.
		client.onReceivedError(shown, WebViewClient.ERROR_TIMEOUT, "timeout", ""); // already on its way
	}
}
