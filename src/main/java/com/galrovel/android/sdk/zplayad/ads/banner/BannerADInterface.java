/*
 * Bridges JavaScript in the banner's web content back to native code. Each method is a
 * @JavascriptInterface entry point, and because the WebView calls these on its own background
 * thread, each one reposts its work to the UI thread through the stored Activity. bannerClick
 * forwards a click to the controller's listener proxy and records a tracking event. loadNext
 * requests a fresh banner from the ad service, stores the parsed result on the controller's adData
 * and asks the controller to show it. The controller, activity and listener are captured once at
 * construction and shared by both callbacks.
 */
package com.galrovel.android.sdk.zplayad.ads.banner;

import android.app.Activity;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.galrovel.android.sdk.zplayad.GalrovelAD;
import com.galrovel.android.sdk.zplayad.utils.http.HttpCallBack;
import com.galrovel.android.sdk.zplayad.utils.http.HttpRequestTask;
import com.galrovel.android.sdk.zplayad.utils.support.AdUtils;
import com.galrovel.android.sdk.zplayad.utils.tracker.EventTracker;

import org.json.JSONObject;

/**
 * Banner 广告交互接口
 */
public class BannerADInterface {

    /**
     * Banner 广告控制管理器
     */
    BannerController banner;

    /**
     * App 上下文对象
     */
    Activity activity;

    /**
     * Banner 广告事件监听器
     */
    BannerADListener listener;


    /**
     * 构造函数
     * @param controller	传入的是 Banner 广告控制管理器对象
     * @param _activity		传入的是 Activity 的对象
     */
    public BannerADInterface(BannerController controller, Activity _activity) {
        banner = controller;
        activity = _activity;
        // The listener is copied once here, so a listenerProxy assigned on the controller after
        // this object is built is not seen by either callback.
        listener = controller.listenerProxy;
    }


    /**
     * banner点击事件
     */
    @JavascriptInterface
    public final void bannerClick() {
        // Moving the work to the UI thread lets listener code safely touch views, which it could
        // not do from the WebView's bridge thread.
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public final void run() {
                        if (listener != null) {
                            listener.onBannerClick();
                            // The tracking event is recorded only when a listener is present; with
                            // a null listener the click is neither forwarded nor tracked.
                            EventTracker.track(activity.getApplicationContext(), "click", "banner");
                        }
                    }
                }
        );
    }


    /**
     * 加载下一个广告位数据
     * @see com.galrovel.android.sdk.zplayad.ads.banner.BannerController#showBanner()
     */
    @JavascriptInterface
    public final void loadNext() {
        activity.runOnUiThread(
            new Runnable() {
                @Override
                public final void run() {
                    // Builds the same parameter set the interstitial manager sends, but with
                    // isAsync fixed at "0", adType "2" and screenMode converted to a string.
                    HttpRequestTask request = new HttpRequestTask(
                            "http://adservice.example/ad/view",
                            activity);
                    request.addParam("appKey", GalrovelAD.appKey);
                    request.addParam("appChannel", GalrovelAD.appChannel);
                    request.addParam("os", "0");
                    request.addParam("uuid", AdUtils.getUuidOrEmpty(activity));
                    request.addParam("isAsync", "0");
                    request.addParam("screenMode", String.valueOf(AdUtils.getScreenOrientation(activity)));
                    request.addParam("adType", "2");
                    request.addParam("terminalType", AdUtils.isTabletSize(GalrovelAD.screenWidth, GalrovelAD.screenHeight, GalrovelAD.screenDensity));
                    request.addParam("plmn", AdUtils.getPlmn(activity));
                    request.addParam("netEnv", AdUtils.getNetworkEnv(activity));
                    request.addParam("sdkVersion", "android1.0.2");
                    request.addParam("osVersion", Build.VERSION.RELEASE);
                    request.addParam("appVersion", AdUtils.getAppVersionName(activity));
                    request.addParam("adChannel", "ACMEAD");
                    // A null data is treated as a failed read and reported through
                    // onBannerLoadFailed; errorTip is not used by this callback.
                    request.execute(new HttpCallBack() {
                        @Override
                        public final void onCallBack(String data, String errorTip) {
                            if (data == null) {
                                if (listener != null) {
                                    listener.onBannerLoadFailed("读取下一个banner数据失败");
                                }
                            }
                            else {
                                //
                                // 解析返回数据(成功、或失败)
                                // code为0000代表获取数据成功，其他则为错误代码
                                //
                                JSONObject jsonObj = AdUtils.toJsonObject(data);
                                String code = AdUtils.getJsonString(jsonObj, "code");
                                // Any other code ends in onBannerLoadFailed with the code
                                // appended; for example, a response carrying code "1001" yields a
                                // message ending in 返回码：1001.
                                if (code.equals("0000")) {

                                    // 获取广告数据
                                    JSONObject obj = AdUtils.getJsonObject(jsonObj, "data");
                                    if (obj == null) {
                                        if (listener != null) {
                                            listener.onBannerLoadFailed("data字段为空，获取下一个banner数据失败...");
                                        }
                                    }
                                    else {
                                        //
                                        // 解析符合规定数据对象
                                        //
                                        banner.adData = new AdUtils(obj);

                                        // adData has already been replaced by this point, so the
                                        // adID passed to the listener is the newly fetched ad's.
                                        if (listener != null) {
                                            listener.onBannerHtmlLoaded("adID=" + banner.adData.getAdId());
                                        }

                                        // showBanner runs last, after adData is replaced, so it
                                        // renders the ad just fetched rather than the previous
                                        // one.
                                        banner.showBanner();
                                    }
                                }
                                else {
                                    if (listener != null) {
                                        listener.onBannerLoadFailed("读取下一个banner数据失败，返回码：" + code);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        );
    }
}
