package com.galrovel.android.sdk.zplayad.utils.tracker;

import android.content.Context;
import android.content.Intent;

import com.lenovo.gamecenterAnalyticsTracker.RequestListener;
import com.lenovo.gamecenterAnalyticsTracker.e;
import com.lenovo.gamecenterAnalyticsTracker.f;

public final class LenovoTracker {

	public static void track(final Context context, final String action,
			final String type) {
		e api = e.a(context);
		f params = new f();
		params.a(1, "VersionName", "1.0.1");
		params.a(2, "Type", type);
		api.a("lestore", action, params, new RequestListener() {
			@Override
			public final void onFinish(boolean success) {
				String tip = "[LenovoTracker]" + type + ":" + action + ","
						+ (success ? "成功" : "失败");
				Intent intent = new Intent("com.android.bro.tracker");
				intent.putExtra("tracker", tip);
				context.sendBroadcast(intent);
			}
		});
	}
}
