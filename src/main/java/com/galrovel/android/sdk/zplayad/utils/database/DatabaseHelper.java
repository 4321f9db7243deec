/*
 * Keeps the SDK's download bookkeeping in a local SQLite database with three tables of ad and
 * tracking fields: downloading, download_complete and waiting_install. Each public static method
 * reaches ensureInstance first, which creates one shared helper on demand. It then passes a table
 * name and column filters to DatabaseUtil, which does the actual query, insert or delete. Rows for
 * downloads in progress are found by downloadID or downloadUrl and deleted by id, while rows
 * awaiting install are found and deleted by packageName.
 */
package com.galrovel.android.sdk.zplayad.utils.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;
import java.util.Map;

public final class DatabaseHelper extends SQLiteOpenHelper {

	private static final int DB_VERSION = 1;
	/**
	 * Single shared helper created on the first call to ensureInstance; after that, the Context
	 * given to later calls is not used to build it.
	 */
	private static DatabaseHelper instance;

	/**
	 * The file is named after the host app's package, e.g. com.example.app.zplayad, so each app
	 * embedding the SDK gets its own database.
	 */
	private static void ensureInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseHelper(context, context.getPackageName()
					+ ".zplayad", null, DB_VERSION);
		}
	}

	/**
	 * The factory and version arguments are not used; null and DB_VERSION are always passed to the
	 * superclass.
	 */
	private DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, null, DB_VERSION);
	}

	/**
	 * SQLiteOpenHelper calls this only when the database file does not exist yet, so all three
	 * tables are created together. SQLite ignores the (50) length on TEXT columns, so longer
	 * values such as tracker URLs are still stored in full.
	 */
	@Override
	public final void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE downloading(" + 
				"id INTEGER PRIMARY KEY AUTOINCREMENT," + 
				"adID TEXT(50)," +
				"downloadID TEXT(50)," + 
				"downloadUrl TEXT(50)," + 
				"showedFileName TEXT(50)," + 
				"appKey TEXT(50)," +
				"plmn TEXT(50)," + 
				"appChannel TEXT(50)," + 
				"uuid TEXT(50)," +
				"adType TEXT(50)," + 
				"sdkVersion TEXT(50)," +
				"ssp TEXT(50),"+
				"clickId TEXT(50), " + // 点击ID
				"targetId TEXT(50)," + // 广告主的广告ID
				"displayTrackerUrl TEXT(50)," + // 展示监测
				"clickTrackerUrl TEXT(50)," + // 点击监测
				"adPrice TEXT(50)," + // 广告单价
				"param1 TEXT(50)," + "param2 TEXT(50),"
				+ "param3 TEXT(50)," + "param4 TEXT(50) )");
		// Same columns as downloading, plus absoluteFilePath.
		db.execSQL("CREATE TABLE download_complete(" + 
				"id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"adID TEXT(50)," + 
				"downloadID TEXT(50)," + 
				"downloadUrl TEXT(50)," + 
				"showedFileName TEXT(50)," + 
				"appKey TEXT(50)," + 
				"plmn TEXT(50)," +
				"appChannel TEXT(50)," + 
				"uuid TEXT(50)," + 
				"adType TEXT(50)," + 
				"sdkVersion TEXT(50),"+
				"absoluteFilePath TEXT(50),"+
				"ssp TEXT(50),"+
				"clickId TEXT(50), " + // 点击ID
				"targetId TEXT(50)," + // 广告主的广告ID
				"displayTrackerUrl TEXT(50)," + // 展示监测
				"clickTrackerUrl TEXT(50)," + // 点击监测
				"adPrice TEXT(50)," + // 广告单价
				"param1 TEXT(50)," + 
				"param2 TEXT(50)," +
				"param3 TEXT(50)," + 
				"param4 TEXT(50))");
		
		// Adds absoluteFilePath and packageName to the downloading columns; packageName is the key
		// that getWaitingInstall and deleteWaitingInstall filter on.
		db.execSQL("CREATE TABLE waiting_install("+
				"id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"adID TEXT(50)," + 
				"downloadID TEXT(50)," + 
				"downloadUrl TEXT(50)," + 
				"showedFileName TEXT(50)," +
				"absoluteFilePath TEXT(50),"+
				"packageName TEXT(50)," +
				"appKey TEXT(50)," + 
				"plmn TEXT(50)," +
				"appChannel TEXT(50)," + 
				"uuid TEXT(50)," + 
				"adType TEXT(50)," + 
				"sdkVersion TEXT(50)," + 
				"ssp TEXT(50),"+
				"clickId TEXT(50), " + // 点击ID
				"targetId TEXT(50)," + // 广告主的广告ID
				"displayTrackerUrl TEXT(50)," + // 展示监测
				"clickTrackerUrl TEXT(50)," + // 点击监测
				"adPrice TEXT(50)," + // 广告单价
				"param1 TEXT(50)," + 
				"param2 TEXT(50)," +
				"param3 TEXT(50)," + 
				"param4 TEXT(50))");
	}
	/**
	 * Runs only when the stored version is lower than DB_VERSION; while DB_VERSION stays 1, a new
	 * install goes through onCreate instead.
	 */
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
	}

	public static List<Map<String, String>> getDownloading(Context context) {
		ensureInstance(context);
		return DatabaseUtil.query(context, instance, "downloading");
	}
	
	/**
	 * Returns every downloading row with this downloadID. The list can hold several rows because
	 * the schema does not make downloadID unique.
	 */
	public static List<Map<String,String>> getDownloadingByDownloadId(Context context,String downloadID){
		ensureInstance(context);
		return DatabaseUtil.query(context, instance, "downloading", new String[]{"downloadID"}, new String[]{downloadID});
	}
	
	/**
	 * Scans all downloading rows and compares trimmed URLs, so a URL with a trailing space matches
	 * the same URL without it. The loop stops at the first match and returns false for an empty
	 * table.
	 */
	public static boolean isDownloadExists(Context context,String downloadUrl){
		List<Map<String,String>> list = DatabaseHelper.getDownloading(context);
		boolean exists = false;
		for(Map<String,String> map : list){
			if(map.get("downloadUrl").trim().equals(downloadUrl.trim())){
				exists = true;
				break;
			}
		}
		return exists;
	}
	
	
	/**
	 * Column names and values are paired by position. A new column must therefore be added to the
	 * schema and to both arrays at the same index.
	 */
	public static void insertDownloading(Context context, String adID,String downloadID, String downloadUrl,
			String showedFileName, String appKey, String plmn,
			String appChannel, String uuid, String adType,
			String sdkVersion, 
			String ssp,
			String clickId, 
			String targetId, 
			String displayTrackerUrl, 
			String clickTrackerUrl, 
			String adPrice,
			String param1,
			String param2, String param3, String param4) {
		ensureInstance(context);
		// the id column is left null so that it is assigned automatically
		DatabaseUtil
				.insert(instance, "downloading",
						DatabaseUtil.toValues(new String[] { "id", "adID", "downloadID", "downloadUrl",
								"showedFileName", "appKey", "plmn",
								"appChannel", "uuid", "adType", "sdkVersion", 
								"ssp",
								"clickId",
								"targetId",
								"displayTrackerUrl",
								"clickTrackerUrl",
								"adPrice",
								"param1",
								"param2", "param3", "param4" }, new String[] {
								null, adID , downloadID, downloadUrl, showedFileName, appKey,
								plmn, appChannel, uuid, adType, sdkVersion, 
								ssp,
								clickId, 
								targetId, 
								displayTrackerUrl, 
								clickTrackerUrl, 
								adPrice, 
								param1,
								param2, param3, param4 }));
	}

	/**
	 * Since id is the primary key, at most one row is removed.
	 */
	public static void deleteDownloading(Context context, String id) {
		ensureInstance(context);
		DatabaseUtil.delete(instance, "downloading", new String[] { "id" },
				new String[] { id });
	}
	
	/**
	 * Uses the same positional pairing as insertDownloading. packageName must be the value later
	 * passed to getWaitingInstall or deleteWaitingInstall, or the row will not be found.
	 */
	public static void insertWaitingInstall(Context context,String adID,String downloadID,String downloadUrl,String showedFileName,String absoluteFilePath,String packageName,String appKey,
			String plmn,String appChannel,String uuid,String adType,String sdkVersion,
			String ssp,
			String clickId,
			String targetId,
			String displayTrackerUrl,
			String clickTrackerUrl,
			String adPrice,
			String param1,String param2,String param3,String param4){
		
		ensureInstance(context);
		DatabaseUtil
		.insert(instance, "waiting_install",
				DatabaseUtil.toValues(new String[] { "id", "adID","downloadID",
						"downloadUrl", "showedFileName","absoluteFilePath","packageName", "appKey","plmn",
						"appChannel","uuid", "adType", "sdkVersion", 
						"ssp",
						"clickId", 
						"targetId",
						"displayTrackerUrl", 
						"clickTrackerUrl",
						"adPrice", 
						"param1",
						"param2", "param3", "param4" }, new String[] {
						null, adID , downloadID, downloadUrl, showedFileName,absoluteFilePath,packageName,
						appKey,plmn, appChannel, uuid, adType, sdkVersion,
						ssp, clickId, targetId, displayTrackerUrl, clickTrackerUrl,
						adPrice,
						param1,
						param2, param3, param4 }));
	}
	
	public static List<Map<String,String>> getWaitingInstall(Context context,String packageName){
		ensureInstance(context);
		return DatabaseUtil.query(context, instance, "waiting_install", new String[]{"packageName"}, new String[]{packageName});
	}
	
	/**
	 * True when at least one waiting_install row exists for the package.
	 */
	public static boolean hasWaitingInstall(Context context, String packageName) {
		return getWaitingInstall(context, packageName).size() != 0;
	}
	
	/**
	 * Removes every row with this packageName, including duplicates left by repeated inserts.
	 */
	public static void deleteWaitingInstall(Context context,String packageName){
		ensureInstance(context);
		DatabaseUtil.delete(instance, "waiting_install", new String[]{"packageName"}, new String[]{packageName});
	}
}
