/*
 * Runs BannerController against the test server. It covers showing the ad and its JS calls, the
 * retry limit for refused loads, the sizing failure in a hidden container, and the page-load
 * timeout. Each banner's listener is recorded by SdkTestCase, and it also captures the last
 * evaluated script whenever a show is reported.
 */
package com.galrovel.android.sdk.zplayad.ads.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.FrameLayout;

import com.galrovel.android.sdk.zplayad.GalrovelAD;
import com.galrovel.android.sdk.zplayad.SdkTestCase;
import com.galrovel.android.sdk.zplayad.utils.support.AdUtils;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import stubs.Host;

public class BannerControllerTest extends SdkTestCase {
	private final List<String> shownScripts = new ArrayList<>();
	private FrameLayout container;
	private BannerController banner;

	/** A banner whose listener records its calls, and the last script run at each show. */
	private BannerController createBanner() {
		GalrovelAD.init(activity, "banner-test");
		container = new FrameLayout(activity);
		activity.setContentView(container);
		BannerADListener recorder = recording(BannerADListener.class);
		// The outer proxy captures the script at the moment of each show, then forwards the call
		// to the recorder so the call counts still work.
		banner = new BannerController(activity, container, (BannerADListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {BannerADListener.class}, (proxy, method, args) -> {
					if (method.getName().equals("onBannerShowSuccess")) {
						shownScripts.add(lastScript());
					}
					return method.invoke(recorder, args);
				}));
		return banner;
	}

	private String lastScript() {
		return shadowOf(banner.webView).getLastEvaluatedJavascript();
	}

	@Test
	public void startShowsTheBannerAndItsJsCallsWork() throws Exception {
		createBanner().start();
		assertTrue(await(() -> count("onBannerShowSuccess") == 1));
		assertTrue(banner.isLoaded());
		assertTrue(calls.contains("onBannerHtmlLoaded:adID=ban-001"));
		assertEquals(View.VISIBLE, banner.webView.getVisibility());
		// The init script passes the first ad's fields as quoted string arguments, and empty
		// fields stay ''.
		assertEquals("javascript:init('ban-001','ban-001.png','http://adservice.example/res/','standin','1','target-ban-001',"
				+ "'click-ban-001','http://adservice.example/track/show/ban-001','http://adservice.example/track/click/ban-001','0.05','com.example.puzzle','12',"
				+ "'','','1','http://adservice.example/landing/ban-001')", shownScripts.get(0));
		// After the show, the controller's latest script is isRunning('1').
		assertEquals("javascript:isRunning('1')", lastScript());
		// resized to the 300x50 ad at the 320 px width of the container
		assertEquals(320, banner.webView.getLayoutParams().width);
		// The height keeps the ad's ratio: 320 × 50 / 300 = 53.3, which gives 53.
		assertEquals(53, banner.webView.getLayoutParams().height);
		assertTrue(await(() -> uploaded("show", "banner")));

		BannerADInterface js = (BannerADInterface) shadowOf(banner.webView).getJavascriptInterface("BannerAD");
		// This calls the page's bridge the way a tap would, without rendering any HTML.
		js.bannerClick();
		assertTrue(await(() -> calls.contains("onBannerClick") && uploaded("click", "banner")));

		// The next ad's init differs in its id, its tracker URLs and the second-to-last argument,
		// which is '0' here against '1' before.
		js.loadNext();
		assertTrue(await(() -> count("onBannerShowSuccess") == 2));
		assertTrue(calls.contains("onBannerHtmlLoaded:adID=ban-002"));
		assertTrue(shownScripts.get(1).startsWith("javascript:init('ban-002','ban-002.png',"));
		assertTrue(shownScripts.get(1).endsWith(",'0','http://adservice.example/landing/ban-002')"));
		assertTrue(shownScripts.get(1).contains(",'http://adservice.example/track/click/ban-002',"));

		banner.stop();
		assertEquals(View.INVISIBLE, banner.webView.getVisibility());
		// Calling refresh while stopped must not make the banner visible again.
		banner.refresh();
		assertEquals(View.INVISIBLE, banner.webView.getVisibility());
		banner.start();
		assertEquals(View.VISIBLE, banner.webView.getVisibility());
		banner.destroy();
		// destroy removes the banner's view from the container.
		assertNull(container.findViewById(33554435));
	}

	@Test
	public void failedLoadIsRetriedThreeTimes() throws Exception {
		// The server refuses this uuid, so every load fails.
		AdUtils.saveUuid(activity, "0123456789abcdef0123456789abcdef"); // never given out by the ad service
		createBanner().start();
		// Four failures: the first load plus three retries.
		assertTrue(await(() -> count("onBannerLoadFailed") == 4));
		// Two more seconds pass with no fifth attempt.
		assertFalse(Host.runUntil(() -> count("onBannerLoadFailed") > 4, 2000));
		assertFalse(banner.isLoaded());
	}

	@Test
	public void bannerInAHiddenContainerFailsSizingAndIsNotShown() throws Exception {
		createBanner();
		container.setVisibility(View.GONE); // the container keeps no size
		banner.start();
		// Without a size, the banner is reported as failed before any load completes.
		assertTrue(await(() -> calls.contains("onBannerLoadFailed:banner处理失败")));
		assertEquals(0, count("onBannerLoadComplete") + count("onBannerShowSuccess"));
		assertFalse(banner.isLoaded());
	}

	@Test
	public void pageThatDoesNotFinishTimesOutAsAnError() {
		BannerWebViewClient client = (BannerWebViewClient) shadowOf(createBanner().webView).getWebViewClient();
		client.onPageStarted(banner.webView, "about:blank", null); // and the page never finishes
		// The task runs now instead of waiting on the timer.
		new PageLoadTimeoutTask(client).run(); // what the timer runs after ten seconds
		assertTrue(calls.contains("onBannerHtmlLoadFailed:-1"));
		// The listener receives -1 here, and the controller records the failure in loadError.
		assertTrue(banner.loadError);
	}
}
