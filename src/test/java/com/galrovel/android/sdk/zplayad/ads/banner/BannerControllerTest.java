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

import org.junit.Test;

import stubs.Host;

public class BannerControllerTest extends SdkTestCase {
	private FrameLayout container;
	private BannerController banner;

	private void startBanner() {
		GalrovelAD.init(activity, "banner-test");
		container = new FrameLayout(activity);
		activity.setContentView(container);
		banner = new BannerController(activity, container, recording(BannerADListener.class));
		banner.start();
	}

	private String lastScript() {
		return shadowOf(banner.webView).getLastEvaluatedJavascript();
	}

	@Test
	public void startShowsTheBannerAndItsJsCallsWork() throws Exception {
		startBanner();
		assertTrue(await(() -> count("onBannerShowSuccess") == 1));
		assertTrue(banner.isLoaded());
		assertTrue(calls.contains("onBannerHtmlLoaded:adID=ban-001"));
		assertEquals(View.VISIBLE, banner.webView.getVisibility());
		assertEquals("javascript:isRunning('1')", lastScript());
		// resized to the 300x50 ad at the 320 px width of the container
		assertEquals(320, banner.webView.getLayoutParams().width);
		assertEquals(53, banner.webView.getLayoutParams().height);
		assertTrue(await(() -> uploaded("show", "banner")));

		BannerADInterface js = (BannerADInterface) shadowOf(banner.webView).getJavascriptInterface("BannerAD");
		js.bannerClick();
		assertTrue(await(() -> calls.contains("onBannerClick") && uploaded("click", "banner")));

		js.loadNext();
		assertTrue(await(() -> count("onBannerShowSuccess") == 2));
		assertTrue(calls.contains("onBannerHtmlLoaded:adID=ban-002"));
		assertTrue(lastScript(), lastScript().startsWith("javascript:init('ban-002','ban-002.png',"));
		assertTrue(lastScript(), lastScript().endsWith(",'0','http://adservice.example/landing/ban-002')"));

		banner.stop();
		assertEquals(View.INVISIBLE, banner.webView.getVisibility());
		banner.refresh();
		assertEquals(View.INVISIBLE, banner.webView.getVisibility());
		banner.start();
		assertEquals(View.VISIBLE, banner.webView.getVisibility());
		banner.destroy();
		assertNull(container.findViewById(33554435));
	}

	@Test
	public void failedLoadIsRetriedThreeTimes() throws Exception {
		AdUtils.saveUuid(activity, "0123456789abcdef0123456789abcdef"); // never given out by the ad service
		startBanner();
		assertTrue(await(() -> count("onBannerLoadFailed") == 4));
		assertFalse(Host.runUntil(() -> count("onBannerLoadFailed") > 4, 2000));
		assertFalse(banner.isLoaded());
	}
}
