/*
 * Drives the demo's launch activity through its interstitial in three ways: closed with the
 * button, refused by the ad service, or closed from the page script. Each path ends with the
 * game's MainActivity starting. The helpers dig into the latest dialog's view tree and wait on
 * events that the test server has recorded.
 */
package com.fenrilor.gamesdk_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.aunityplugin.MainActivity;
import com.galrovel.android.sdk.zplayad.SdkTestCase;
import com.galrovel.android.sdk.zplayad.ads.intersititial.InterstitialADInterface;
import com.galrovel.android.sdk.zplayad.utils.support.AdUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.Host;

public class DemoAppTest extends SdkTestCase {

	/** The interstitial's content: the WebView, then the close button. */
	private static ViewGroup interstitialContent() {
		ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		// The ad layout sits two levels below the dialog's content view, inside a single wrapper.
		return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	/** The player looks at the ad for a second: page finishes closer than 500 ms count as one. */
	private static void lookAtAd() throws Exception {
		// The condition never becomes true, so runUntil spends the full 600 ms, which is longer
		// than the 500 ms window.
		Host.runUntil(() -> false, 600);
	}

	private static void assertGameStarted(Main22 main) {
		assertTrue(main.isFinishing());
		// The next activity started must be the game's MainActivity, checked by its class name.
		assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void launchShowsInterstitialAndClosingItReloadsThenStartsGame() throws Exception {
		Main22 main = Robolectric.buildActivity(Main22.class).setup().get();
		assertTrue(await(SdkTestCase::dialogShowing));
		// The first event reported at launch belongs to the first ad the server hands out.
		assertEquals("int-001", lastEventAdId());

		lookAtAd();
		// Closing with the button leads straight on to the game.
		interstitialContent().getChildAt(1).performClick();
		assertFalse(dialogShowing());
		assertTrue(await(main::isFinishing));
		assertGameStarted(main);
	}

	@Test
	public void refusedLoadGoesStraightToGame() throws Exception {
		// This uuid passes the local 32-character check, but the server refuses it, so the load
		// fails.
		AdUtils.saveUuid(activity, "0123456789abcdef0123456789abcdef"); // never given out by the ad service
		Main22 main = Robolectric.buildActivity(Main22.class).setup().get();
		assertTrue(await(main::isFinishing));
		assertGameStarted(main);
		// No dialog was ever created, not merely hidden.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void adClickShowsEnterGameButtonWhichStartsGame() throws Exception {
		Main22 main = Robolectric.buildActivity(Main22.class).setup().get();
		assertTrue(await(SdkTestCase::dialogShowing));
		lookAtAd();
		WebView webView = (WebView) interstitialContent().getChildAt(0);
		((InterstitialADInterface) shadowOf(webView).getJavascriptInterface("InterstitialADInterface")).close();
		// The preload log appears twice: once at launch and once after the close reloads the next
		// ad.
		assertTrue(await(() -> ShadowLog.getLogsForTag("log").stream().filter(l -> l.msg.equals("插屏预加载成功")).count() == 2));
		assertEquals(View.VISIBLE, main.enterGameButton.getVisibility());
		// A close from the page counts as a click, so the activity shows the enter-game button and
		// waits instead of finishing.
		assertFalse(main.isFinishing());

		main.enterGameButton.performClick();
		assertGameStarted(main);
	}

	@Test
	public void main33ShowsItsLayout() {
		Main33 main = Robolectric.buildActivity(Main33.class).setup().get();
		ViewGroup content = main.findViewById(android.R.id.content);
		RelativeLayout layout = (RelativeLayout) content.getChildAt(0);
		// The left padding must come from the horizontal margin dimension resource.
		assertEquals(main.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), layout.getPaddingLeft());
	}

	private String lastEventAdId() throws Exception {
		assertTrue(await(() -> !server.events.isEmpty()));
		return lastEvent().get("adID");
	}
}
