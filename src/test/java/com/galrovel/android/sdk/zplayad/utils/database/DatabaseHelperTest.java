/*
 * Round-trips the download records through DatabaseHelper on a fresh database: insert, list, look
 * up by download id or by URL, and delete. It also covers the waiting-install records, which are
 * keyed by package.
 */
package com.galrovel.android.sdk.zplayad.utils.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.galrovel.android.sdk.zplayad.SdkTestCase;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DatabaseHelperTest extends SdkTestCase {

	/**
	 * Every other column gets a fixed value. The null argument is expected back as a null param3.
	 */
	private void insertDownloading(String adID, String downloadID, String url) {
		DatabaseHelper.insertDownloading(activity, adID, downloadID, url, "Puzzle", "key", "46000", "demo", "uuid", "2",
				"android1.0.2", "ssp", "click", "target", "show-url", "click-url", "0.05", "com.example.puzzle", "12", null, "");
	}

	@Test
	public void recordsAreStoredQueriedAndDeleted() {
		// The URL has spaces around it, yet the later lookup without the spaces must still find
		// this record.
		insertDownloading("ad-1", "7", " http://adservice.example/a.apk ");
		insertDownloading("ad-2", "8", "http://adservice.example/b.apk");
		List<Map<String, String>> downloading = DatabaseHelper.getDownloading(activity);
		assertEquals(2, downloading.size());
		// Each insert gets its own id.
		assertNotEquals(downloading.get(0).get("id"), downloading.get(1).get("id"));
		assertEquals(null, downloading.get(0).get("param3"));
		assertEquals("ad-2", DatabaseHelper.getDownloadingByDownloadId(activity, "8").get(0).get("adID"));
		// A value containing quotes and OR must match nothing, which shows the id is bound as a
		// parameter rather than pasted into the SQL.
		assertTrue(DatabaseHelper.getDownloadingByDownloadId(activity, "7' OR '1'='1").isEmpty());
		assertTrue(DatabaseHelper.isDownloadExists(activity, "http://adservice.example/a.apk"));

		// Deleting by row id removes only that record.
		DatabaseHelper.deleteDownloading(activity, downloading.get(0).get("id"));
		assertFalse(DatabaseHelper.isDownloadExists(activity, "http://adservice.example/a.apk"));
		assertEquals(1, DatabaseHelper.getDownloading(activity).size());

		DatabaseHelper.insertWaitingInstall(activity, "ad-2", "8", "http://adservice.example/b.apk", "Puzzle", "/sdcard/b.apk",
				"com.example.puzzle", "key", "46000", "demo", "uuid", "2", "android1.0.2", "ssp", "click", "target",
				"show-url", "click-url", "0.05", "com.example.puzzle", "12", "", "");
		// Waiting-install lookups go by package name.
		assertTrue(DatabaseHelper.hasWaitingInstall(activity, "com.example.puzzle"));
		assertFalse(DatabaseHelper.hasWaitingInstall(activity, "com.example.other"));
		DatabaseHelper.deleteWaitingInstall(activity, "com.example.puzzle");
		assertFalse(DatabaseHelper.hasWaitingInstall(activity, "com.example.puzzle"));
	}
}
