/*
 * Handles the broadcast sent when a download finishes. It looks the download up by id and, only
 * when its status is successful, passes the id and the local file path to
 * AdUtils.onDownloadComplete.
 */
package com.galrovel.android.sdk.zplayad.module.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.galrovel.android.sdk.zplayad.utils.support.AdUtils;

/**
 * APK 下载完成广播：查出下载文件路径，交给 AdUtils.onDownloadComplete 上报并安装
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
		try {
			if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
					== DownloadManager.STATUS_SUCCESSFUL) {
				String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
				AdUtils.onDownloadComplete(context, String.valueOf(id), Uri.parse(localUri).getPath(), true);
			}
		} finally {
			// The cursor is closed in finally, so an exception from a column lookup still releases
			// it.
			cursor.close();
		}
	}
}
