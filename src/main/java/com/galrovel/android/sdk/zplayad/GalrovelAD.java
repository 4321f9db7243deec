/*
 * Holds the app key, channel and screen metrics in public static fields that init fills, and hands
 * interstitial work to InterstitialADManager. init reads the channel from the manifest meta-data
 * and records the display size at the moment it is called, so it has to run before anything reads
 * these fields. doInitStuff posts app, device and SDK details to the ad service and stores the
 * uuid that comes back. The tests call initInterstitial, then prepareInterstitial, then
 * showInterstitial, in that order.
 */
package com.galrovel.android.sdk.zplayad;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.galrovel.android.sdk.zplayad.ads.intersititial.InterstitialADListener;
import com.galrovel.android.sdk.zplayad.ads.intersititial.InterstitialADManager;
import com.galrovel.android.sdk.zplayad.utils.http.HttpCallBack;
import com.galrovel.android.sdk.zplayad.utils.http.HttpRequestTask;
import com.galrovel.android.sdk.zplayad.utils.support.AdUtils;

import org.json.JSONObject;

/**
 * SDK 入口：初始化应用信息与屏幕参数，获取 uuid，插屏广告的准备与展示
 */
public final class GalrovelAD {

	public static String appKey;
	public static String appChannel;
	public static int screenWidth;
	public static int screenHeight;
	public static float screenDensity;

	/**
	 * 初始化，渠道取自 manifest 的 meta-data "galrovel.channel"
	 * @param activity 当前 Activity
	 * @param key      APPID
	 */
	public static void init(Activity activity, String key) {
		appKey = key;
		// The channel is reset to empty first. If the meta-data bundle or the key is missing, or
		// the package is unknown, it stays empty instead of keeping a value from an earlier init.
		appChannel = "";
		try {
			ApplicationInfo appInfo = activity.getPackageManager()
					.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo.metaData != null) {
				appChannel = appInfo.metaData.getString("galrovel.channel", "");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// These are the pixel sizes and density as they stand at the time of this call.
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		screenDensity = metrics.density;
	}

	public static void initInterstitial(Activity activity, InterstitialADListener listener) {
		InterstitialADManager.init(activity, listener);
	}

	public static void prepareInterstitial() {
		InterstitialADManager.load();
	}

	public static void showInterstitial(Activity activity) {
		InterstitialADManager.show(activity);
	}

	/**
	 * 向广告服务请求 uuid 并保存
	 * @param callback 结果回调，已有有效 uuid 时为 true
	 */
	public static void doInitStuff(final Activity activity, String appKey, String appChannel,
			final GalrovelADInitCallback callback) {
		HttpRequestTask request = new HttpRequestTask("http://adservice.example/ad/init", activity);
		request.addParam("appKey", appKey);
		request.addParam("appChannel", appChannel);
		request.addParam("os", "0");
		request.addParam("plmn", AdUtils.getPlmn(activity));
		request.addParam("sdkVersion", "android1.0.2");
		request.addParam("osVersion", Build.VERSION.RELEASE);
		request.addParam("appVersion", AdUtils.getAppVersionName(activity));
		request.execute(new HttpCallBack() {
			@Override
			public void onCallBack(String data, String extra) {
				JSONObject json = AdUtils.toJsonObject(data);
				// When the body does not parse, getJsonString returns the string "null", as
				// AdUtilsTest checks. So a uuid is stored only when the code is exactly "0000".
				if (AdUtils.getJsonString(json, "code").equals("0000")) {
					AdUtils.saveUuid(activity, AdUtils.getJsonString(json, "uuid"));
				}
				// This reports whether a valid uuid is stored now, not whether this request
				// succeeded. A uuid kept from an earlier run still makes it answer true.
				callback.onInitComplete(AdUtils.hasUuid(activity));
			}
		});
	}

	public interface GalrovelADInitCallback {
		void onInitComplete(boolean success);
	}
}
