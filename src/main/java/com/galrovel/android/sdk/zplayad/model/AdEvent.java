/*
 * An immutable, serializable record of one ad event. It travels in an Intent extra to
 * ADEventReport, which sends each of its nineteen fields as a request parameter with the same
 * name.
 */
package com.galrovel.android.sdk.zplayad.model;

import java.io.Serializable;

/**
 * 广告事件（展示、点击、下载等），经 Intent 的 "adEvent" 交给 ADEventReport 上报
 */
public final class AdEvent implements Serializable {
	/**
	 * A fixed serial version, so the object deserializes when the Intent extra is read back.
	 */
	private static final long serialVersionUID = 1L;

	public final String adID, appKey, plmn, appChannel, uuid, adType, eventType, ssp, sdkVersion, osVersion;
	public final String clickId, targetId, displayTrackerUrl, clickTrackerUrl, adPrice, param1, param2, param3, param4;

	/**
	 * Arguments follow the field declaration order. All nineteen are Strings, so two swapped
	 * arguments still compile without any warning.
	 */
	public AdEvent(String adID, String appKey, String plmn, String appChannel, String uuid, String adType,
			String eventType, String ssp, String sdkVersion, String osVersion, String clickId, String targetId,
			String displayTrackerUrl, String clickTrackerUrl, String adPrice, String param1, String param2,
			String param3, String param4) {
		this.adID = adID;
		this.appKey = appKey;
		this.plmn = plmn;
		this.appChannel = appChannel;
		this.uuid = uuid;
		this.adType = adType;
		this.eventType = eventType;
		this.ssp = ssp;
		this.sdkVersion = sdkVersion;
		this.osVersion = osVersion;
		this.clickId = clickId;
		this.targetId = targetId;
		this.displayTrackerUrl = displayTrackerUrl;
		this.clickTrackerUrl = clickTrackerUrl;
		this.adPrice = adPrice;
		this.param1 = param1;
		this.param2 = param2;
		this.param3 = param3;
		this.param4 = param4;
	}
}
