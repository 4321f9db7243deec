/*
 * Tests the landing page and APK download flow of ADScriptInterface under Robolectric. openBrowser
 * shows a dialog with a WebView and a progress view. Intent links from that page go to another
 * app, plain links load in place, and a download started from the page closes the dialog and
 * enqueues one DownloadManager request. startDownload enqueues a request, records it with
 * DatabaseHelper and reports an event of type "2"; a repeat call while the record exists adds
 * nothing. The ACTION_DOWNLOAD_COMPLETE broadcast, handled by the receiver the manifest declares,
 * moves the record to waiting-install, reports type "4" and starts the installer.
 */
package com.galrovel.android.sdk.zplayad.utils.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.galrovel.android.sdk.zplayad.GalrovelAD;
import com.galrovel.android.sdk.zplayad.SdkTestCase;
import com.galrovel.android.sdk.zplayad.ads.ADScriptInterface;
import com.galrovel.android.sdk.zplayad.ui.ProgressView;
import com.galrovel.android.sdk.zplayad.utils.database.DatabaseHelper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LandingPageAndDownloadTest extends SdkTestCase {
	/**
	 * Shared by startDownload and the page's download listener, so both paths ask for the same
	 * URL.
	 */
	private static final String APK_URL = "http://adservice.example/apk/puzzle.apk";
	private ADScriptInterface js;

	@Before
	public void setUp() {
		GalrovelAD.init(activity, "download-test");
		// Sets the external storage state to mounted before each test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		js = new ADScriptInterface(activity);
	}

	/**
	 * The shadow counts the requests enqueued on the activity's DownloadManager, so
	 * getRequestCount is a running total for the whole test.
	 */
	private ShadowDownloadManager downloads() {
		return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
	}

	private void startDownload() {
		// Requests the APK for package com.example.puzzle with version "12", then idles the main
		// looper so work posted to it finishes before the caller asserts.
		js.startDownload("ban-001", "2", "standin", APK_URL, "Puzzle", "click-1", "target-1", "show-url", "click-url",
				"0.05", "com.example.puzzle", "12", "", "");
		shadowOf(activity.getMainLooper()).idle();
	}

	/** The package manager's part: an activity of another app handles the intent. */
	private void resolve(Intent intent, String packageName) {
		// Without this entry, Robolectric's package manager finds no activity for an equal intent.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	@Test
	public void openBrowserShowsTheLandingPageAndHandsLinksOn() throws Exception {
		js.openBrowser("ban-001", "2", "", "standin", "http://adservice.example/landing/ban-001", "click-1", "target-1",
				"show-url", "click-url", "0.05", "com.example.puzzle", "12", "", "");
		shadowOf(activity.getMainLooper()).idle();
		assertTrue(dialogShowing());
		// The dialog's content holds one container with the WebView at index 0 and the
		// ProgressView at index 1; these casts fail if that layout changes.
		ViewGroup content = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		WebView webView = (WebView) content.getChildAt(0);
		ProgressView progress = (ProgressView) content.getChildAt(1);
		assertEquals("http://adservice.example/landing/ban-001", shadowOf(webView).getLastLoadedUrl());
		// Once the first load has finished, the progress view is hidden and its second child reads
		// "100%".
		assertEquals(View.GONE, progress.getVisibility());
		assertEquals("100%", ((TextView) progress.getChildAt(1)).getText().toString());
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Starting another page must show the progress view again.
		client.onPageStarted(webView, "http://adservice.example/landing/next", null);
		assertEquals(View.VISIBLE, progress.getVisibility());

		String market = "intent://details?id=com.example.puzzle#Intent;scheme=market;end";
		// The CATEGORY_BROWSABLE intent registered here must equal the one resolved for the link,
		// which has the market scheme and details?id=com.example.puzzle.
		resolve(Intent.parseUri(market, 0).addCategory(Intent.CATEGORY_BROWSABLE), "com.example.store");
		client.shouldOverrideUrlLoading(webView, market);
		assertEquals(Uri.parse("market://details?id=com.example.puzzle"), shadowOf(activity).getNextStartedActivity().getData());
		// An http link is not handed off; it loads in the same WebView.
		client.shouldOverrideUrlLoading(webView, "http://adservice.example/landing/next");
		assertEquals("http://adservice.example/landing/next", shadowOf(webView).getLastLoadedUrl());

		// A page download with the APK mime type and a length of 552 closes the dialog and
		// enqueues exactly one request.
		shadowOf(webView).getDownloadListener().onDownloadStart(APK_URL, "", "", "application/vnd.android.package-archive", 552);
		assertFalse(dialogShowing());
		assertEquals(1, downloads().getRequestCount());
	}

	@Test
	public void startDownloadEnqueuesRecordsAndReportsOnce() throws Exception {
		startDownload();
		assertEquals(1, downloads().getRequestCount());
		assertEquals(APK_URL, DatabaseHelper.getDownloading(activity).get(0).get("downloadUrl"));
		// Waits until the server holds exactly one event, and expects that event to have type "2".
		assertTrue(await(() -> server.events.size() == 1));
		assertEquals("2", lastEvent().get("eventType"));

		// A second call for the same URL adds no request and no record; it shows a toast instead.
		startDownload();
		assertEquals(1, downloads().getRequestCount());
		assertEquals(1, DatabaseHelper.getDownloading(activity).size());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("正在下载中"));
	}

	@Test
	public void installedNewerVersionIsNotDownloaded() {
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.puzzle";
		// The installed versionCode 12 equals the "12" that startDownload asks for, and that is
		// already enough to skip both the request and the record.
		installed.versionCode = 12;
		shadowOf(activity.getPackageManager()).installPackage(installed);
		startDownload();
		assertEquals(0, downloads().getRequestCount());
		assertTrue(DatabaseHelper.getDownloading(activity).isEmpty());
	}

	@Test
	public void completedDownloadAwaitsInstallReportsAndOpensTheInstaller() throws Exception {
		startDownload();
		// The stored downloadID is the DownloadManager id; it selects the shadow request and goes
		// into the completion broadcast.
		long id = Long.parseLong(DatabaseHelper.getDownloading(activity).get(0).get("downloadID"));
		// the download manager's part: the file arrives (puzzle-12.apk: made with aapt, package com.example.puzzle, version 12)
		File apk = new File(Environment.getExternalStorageDirectory(), ".galrovel/galrovelAD/apk/com.example.puzzle_12.apk");
		// Files.copy throws if the target file already exists or its directory is missing.
		try (InputStream in = getClass().getResourceAsStream("/puzzle-12.apk")) {
			Files.copy(in, apk.toPath());
		}
		// Marks the request successful before the broadcast arrives.
		shadowOf(downloads().getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// Gives the install intent an activity to resolve to, so a started installer can be
		// observed.
		resolve(install, "com.android.packageinstaller");

		// the system's part: the broadcast reaches the receivers that the manifest declares for it
		Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
		List<ResolveInfo> receivers = activity.getPackageManager().queryBroadcastReceivers(done, 0);
		// Exactly one receiver is declared for the broadcast; it is created by reflection and
		// called directly.
		assertEquals(1, receivers.size());
		((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(activity, done);
		assertTrue(await(() -> server.events.stream().anyMatch(e -> e.get("eventType").equals("4"))));
		assertTrue(DatabaseHelper.getDownloading(activity).isEmpty());
		// The downloading record is gone and a waiting-install record for the package holds the
		// copied file's absolute path.
		assertEquals(apk.getAbsolutePath(), DatabaseHelper.getWaitingInstall(activity, "com.example.puzzle").get(0).get("absoluteFilePath"));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.fromFile(apk), started.getData());
	}
}
