/*
 * A started service that turns each start request carrying an AdEvent into one HTTP post of all
 * the event's fields.
 */
package com.galrovel.android.sdk.zplayad.module.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.galrovel.android.sdk.zplayad.model.AdEvent;
import com.galrovel.android.sdk.zplayad.utils.http.HttpCallBack;
import com.galrovel.android.sdk.zplayad.utils.http.HttpRequestTask;

/**
 * 广告事件上报服务：取出 "adEvent" 发送到广告服务，收到应答后停止
 */
public class ADEventReport extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		AdEvent event = intent == null ? null : (AdEvent) intent.getSerializableExtra("adEvent");
		// A null intent or a missing event leaves nothing to send, so this start is stopped right
		// away.
		if (event == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		HttpRequestTask request = new HttpRequestTask("http://adservice.example/ad/event", this);
		request.addParam("adID", event.adID).addParam("appKey", event.appKey).addParam("plmn", event.plmn)
				.addParam("appChannel", event.appChannel).addParam("uuid", event.uuid)
				.addParam("adType", event.adType).addParam("eventType", event.eventType).addParam("ssp", event.ssp)
				.addParam("sdkVersion", event.sdkVersion).addParam("osVersion", event.osVersion)
				.addParam("clickId", event.clickId).addParam("targetId", event.targetId)
				.addParam("displayTrackerUrl", event.displayTrackerUrl)
				.addParam("clickTrackerUrl", event.clickTrackerUrl).addParam("adPrice", event.adPrice)
				.addParam("param1", event.param1).addParam("param2", event.param2)
				.addParam("param3", event.param3).addParam("param4", event.param4);
		// Each reply stops the service with its own start id. stopSelf(startId) only stops the
		// service if no later start has arrived, so overlapping reports keep it running until the
		// last one answers.
		request.execute(new HttpCallBack() {
			@Override
			public void onCallBack(String data, String extra) {
				stopSelf(startId);
			}
		});
		// START_NOT_STICKY means that if the process is killed, the service is not recreated
		// unless a start is still pending.
		return START_NOT_STICKY;
	}
}
