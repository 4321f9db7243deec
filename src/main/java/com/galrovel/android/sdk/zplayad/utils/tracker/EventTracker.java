/*
 * Sends an action and a type to the AnalyticsTracker library. When the send finishes, it
 * broadcasts a one-line result in the "tracker" extra.
 */
package com.galrovel.android.sdk.zplayad.utils.tracker;

import android.content.Context;
import android.content.Intent;

import com.lenovo.gamecenterAnalyticsTracker.AnalyticsTracker;
import com.lenovo.gamecenterAnalyticsTracker.EventParams;
import com.lenovo.gamecenterAnalyticsTracker.RequestListener;

public final class EventTracker {

	public static void track(final Context context, final String action,
			final String type) {
		AnalyticsTracker api = AnalyticsTracker.getInstance(context);
		EventParams params = new EventParams();
		// Entry 1 holds a fixed version string and entry 2 holds the caller's type.
		params.setEntry(1, "VersionName", "1.0.1");
		params.setEntry(2, "Type", type);
		api.send("lestore", action, params, new RequestListener() {
			@Override
			public final void onFinish(boolean success) {
				// For example, action "show" with type "banner" gives a tip containing
				// "banner:show," followed by the word for success or failure.
				String tip = "[LenovoTracker]" + type + ":" + action + ","
						+ (success ? "成功" : "失败");
				Intent intent = new Intent("com.android.bro.tracker");
				intent.putExtra("tracker", tip);
				context.sendBroadcast(intent);
			}
		});
	}
}
