/*
 * Keeps a single interstitial ad as static state. init stores the Activity and listener and builds
 * a WebView inside frame layouts, with close and tag buttons on top. load and requestAd fetch ad
 * metadata and HTML from the ad service and feed the HTML into the WebView, whose client turns
 * page completion or errors into the loaded and loadError flags and into listener callbacks. show
 * wraps the prepared layout in a Dialog, scales it and reports a display event. Closing the dialog
 * destroys and rebuilds the WebView and starts the next load; init must run before load or show,
 * since buildViews and requestAd use the stored activity.
 */
package com.galrovel.android.sdk.zplayad.ads.intersititial;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.galrovel.android.sdk.zplayad.GalrovelAD;
import com.galrovel.android.sdk.zplayad.model.AdEvent;
import com.galrovel.android.sdk.zplayad.model.Size;
import com.galrovel.android.sdk.zplayad.ads.ADScriptInterface;
import com.galrovel.android.sdk.zplayad.utils.http.HttpCallBack;
import com.galrovel.android.sdk.zplayad.utils.http.HttpRequestTask;
import com.galrovel.android.sdk.zplayad.utils.support.AdUtils;
import com.galrovel.android.sdk.zplayad.utils.tracker.EventTracker;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 插屏广告管理器
 * 创建、缓存、展示、释放等
 */
@SuppressLint("SetJavaScriptEnabled")
public final class InterstitialADManager {

    /**
     * Shared by the WebViewClient, the dialog and the HTTP callbacks; show() replaces it with the
     * Activity it is given.
     */
    static Activity activity;
    static InterstitialADListener listener;

    private static Dialog dialog;
    /**
     * webView and rootLayout are recreated by buildViews after each dismiss, so outside references
     * to them stay current only until the dialog closes.
     */
    static WebView webView;
    static FrameLayout rootLayout;
    private static FrameLayout contentLayout;
    private static Button closeButton;
    private static Button tagButton;

    /**
     * The pending ad request, kept so that init and release can cancel it.
     */
    private static HttpRequestTask request;

    /**
     * Timeout timer armed in onPageStarted; each page start replaces the previous Timer and task.
     */
    static Timer timer;
    static TimerTask timerTask;

    /**
     * loading and loaded gate load(): while either one is true, load() returns without sending a
     * request. loadError records a WebView error during the current page load and decides in
     * onPageFinished whether the load counts as a success.
     */
    static boolean loading = false;
    static boolean loaded = false;
    static boolean loadError = false;
    /**
     * Time of the last onPageFinished that was handled, used to skip repeated finish callbacks
     * that arrive within 500 ms.
     */
    static long lastCallTime = 0L;

    // 异步或同步加载标记
    private static boolean asyncLoad = true;


    // 以下为插屏返回广告数据信息
    private static int width = 0;
    /**
     * Ad size in pixels, converted from the dp values in the response; show() scales this size to
     * fit 80% of the screen.
     */
    private static int height = 0;
    /**
     * Metadata from the last parsed response, copied into the display AdEvent in show().
     */
    private static String adId;
    private static String adPrice;
    private static String ssp;
    private static String targetId;
    private static String clickId;
    private static String displayTrackerUrl;
    private static String clickTrackerUrl;
    private static String extraParam1;
    private static String extraParam2;
    private static String extraParam3;
    private static String extraParam4;


    /**
     * 插屏广告管理器初始化逻辑
     * @param activityCurr    当前 App 上下文
     * @param listenerCurr    插屏广告事件监听器
     */
    public static void init(Activity activityCurr, InterstitialADListener listenerCurr) {
        activity = activityCurr;
        listener = listenerCurr;
        // A WebView from an earlier init is destroyed first, and the dialog reference is dropped
        // without being dismissed; exceptions from destroy are swallowed.
        if (webView != null) {
            try {
                webView.destroy();
                webView = null;
                dialog = null;
            } catch (Exception e) {
            }
        }
        // buildViews reads the activity and listener fields, so both must be assigned before this
        // call.
        buildViews();
        lastCallTime = 0L;
        // Resets every flag so the next load() is accepted, and sends isAsync "1" again on the
        // first request.
        asyncLoad = true;
        loaded = false;
        loading = false;
        loadError = false;
        // A request still pending from an earlier init is cancelled so its callback does not act
        // on the new state.
        if (request != null) {
            request.cancel(true);
            request = null;
        }
    }


    /**
     * 关闭当前显示的插屏广告
     */
    public static void dismiss() {
        // Dismissing fires the OnDismissListener set in show(), which rebuilds the views and
        // starts the next load unless release() removed it. The reference is cleared even when the
        // dialog was not showing.
        if (dialog != null) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }


    /**
     * 插屏广告展示容器渲染
     */
    @SuppressLint({"ResourceAsColor", "RtlHardcoded"})
    static void buildViews() {

        //
        // WebView 容器
        //
        webView = AdUtils.createWebView(activity);
        // The page gets two bridges: ADScriptInterface under "androidInterface" here and
        // InterstitialADInterface under "InterstitialADInterface" below, so its script can call
        // both.
        webView.addJavascriptInterface(new ADScriptInterface(activity), "androidInterface");
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public final void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each page start marks loading and clears any earlier error, so this page is
                // judged on its own.
                loading = true;
                loadError = false;

                //
                // 加载html之前，启动超时定时器，超时50秒
                //
                if (timer != null && timerTask != null) {
                    try {
                        timer.cancel();
                        timer.purge();
                        timerTask.cancel();
                    } catch (Exception e) {
                    }
                }
                timer = new Timer();
                timerTask = new TimerTask() {
                    @Override
                    public final void run() {
                        try {
                            activity.runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            // If progress is still below 100 at 50 s, the load is
                                            // treated as a timeout. The error path sets loadError
                                            // and notifies the listener, then loading stops and
                                            // the timer is cancelled so the one-second repeats
                                            // end.
                                            if (webView.getProgress() < 100) {
                                                onReceivedError(webView, WebViewClient.ERROR_UNKNOWN, "load timeout...", "");
                                                webView.stopLoading();
                                                timer.cancel();
                                                timer.purge();
                                                timerTask.cancel();
                                            }
                                        }
                                    }
                            );
                        } catch (Exception e) {}
                    }
                };
                // The first check runs after 50000 ms and then every 1000 ms until the timer is
                // cancelled here, in onPageFinished, on the next page start, or in release.
                timer.schedule(timerTask, 50000, 1000);
            }

            @Override
            public final void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (timer != null) {
                    timer.cancel();
                }
                long currTime = System.currentTimeMillis();
                // onPageFinished can fire more than once for one load, so calls within 500 ms of
                // the last handled one are skipped. For example, with lastCallTime 10000, a call
                // at 10300 is ignored and a call at 10600 is handled. The initial 0 lets the first
                // call through, and a clock earlier than lastCallTime also passes.
                if (currTime < lastCallTime || currTime - lastCallTime >= 500) {
                    lastCallTime = currTime;
                    loading = false;
                    // A loadError set by either error callback, including the timeout, turns the
                    // finish into a failure; loaded stays false, so show() starts a new load
                    // instead of displaying.
                    if (loadError) {
                        loaded = false;
                        if (listener != null) {
                            listener.onInterstitialLoadFailed("在插屏内容加载过程中失败...");
                        }
                    }
                    else {
                        loaded = true;
                        if (listener != null) {
                            listener.onInterstitialLoadComplete("插屏加载成功...");
                        }
                    }
                }
            }

            /**
             * html加载出错
             */
            @Override
            public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Sets loadError so the following onPageFinished reports a failure; the listener
                // also receives the numeric error code as a string.
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (listener != null) {
                    listener.onInterstitialHtmlLoadFailed(String.valueOf(errorCode));
                }
                loadError = true;
            }

            @Override
            public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // By default super cancels the load; loadError then makes onPageFinished report a
                // failure.
                super.onReceivedSslError(view, handler, error);
                loadError = true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient());

        //
        // 插屏右上角关闭按钮
        //
        closeButton = new Button(activity);
        // Closing through this button runs the OnDismissListener registered in show(), the same as
        // dismiss().
        closeButton.setBackground(AdUtils.loadDrawable("zplayad_btn_close", activity));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = null;
            }
        });

        //
        // 插屏左上角tag按钮
        //
        tagButton = new Button(activity);
        tagButton.setBackground(AdUtils.loadDrawable("zplayad_btn_tag", activity));

        //
        // 提供webView事件监听回调接口
        //
        webView.addJavascriptInterface(
            new InterstitialADInterface(activity, listener), "InterstitialADInterface"
        );

        //
        // 插屏容器渲染初始化
        //
        rootLayout = new FrameLayout(activity);
        // contentLayout holds the WebView filling the whole area, with 25 dp close and tag buttons
        // in its top-right and top-left corners. show() later sets its width and height to the
        // scaled ad size.
        contentLayout = new FrameLayout(activity);
        contentLayout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        contentLayout.addView(closeButton, new FrameLayout.LayoutParams(
                AdUtils.dpToPx(activity, 25), AdUtils.dpToPx(activity, 25), Gravity.RIGHT|Gravity.TOP));
        contentLayout.addView(tagButton, new FrameLayout.LayoutParams(
                AdUtils.dpToPx(activity, 25), AdUtils.dpToPx(activity, 25), Gravity.LEFT|Gravity.TOP));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        // contentLayout is centred inside rootLayout, and show() sets rootLayout as the dialog's
        // content.
        rootLayout.addView(contentLayout, layoutParams);
    }


    /**
     * 请求插屏广告，不展示
     */
    public static void load() {
        // Prevents duplicate work: while a request or page load is in progress, or an ad is
        // already ready, the call does nothing.
        if (loading || loaded) return;
        // Set before the network call, so a second load() made during the request is ignored.
        loading = true;
        requestAd();
    }


    /**
     * Request ad from ad service
     * @see com.galrovel.android.sdk.zplayad.ads.intersititial.InterstitialADManager#show(Activity)
     */
    private static void requestAd() {

        if (listener != null) {
            listener.onInterstitialLoading("插屏准备中...");
        }

        // Without a uuid, SDK initialisation runs first and requestAd is retried from its
        // callback; a failed initialisation ends the load with a failure.
        if (AdUtils.hasUuid(activity)) {

            request = new HttpRequestTask("http://adservice.example/ad/view", activity);
            request.addParam("appKey", GalrovelAD.appKey);
            request.addParam("appChannel", GalrovelAD.appChannel);
            request.addParam("os", "0");
            request.addParam("uuid", AdUtils.getUuidOrEmpty(activity));
            // Sends "1" for the first request after init and "0" once an ad's HTML has been handed
            // to the WebView.
            request.addParam("isAsync", asyncLoad ? "1" : "0");
            request.addParam("screenMode", AdUtils.getScreenOrientation(activity));
            request.addParam("adType", "3");
            request.addParam("terminalType", AdUtils.isTabletSize(GalrovelAD.screenWidth, GalrovelAD.screenHeight, GalrovelAD.screenDensity));
            request.addParam("plmn", AdUtils.getPlmn(activity));
            request.addParam("netEnv", AdUtils.getNetworkEnv(activity));
            request.addParam("sdkVersion", "android1.0.2");
            request.addParam("osVersion", Build.VERSION.RELEASE);
            request.addParam("appVersion", AdUtils.getAppVersionName(activity));
            request.addParam("adChannel", "ACMEAD");
            request.execute(new HttpCallBack() {
                @Override
                public final void onCallBack(String data, String errorTip) {
                    // Every failure path below resets both flags so that a later load() or show()
                    // can try again.
                    if (data == null) {
                        loaded = false;
                        loading = false;
                        if (listener != null) {
                            listener.onInterstitialLoadFailed("与服务器交互失败，请求html内容失败，插屏准备失败...");
                        }
                    }
                    else {
                        //
                        // 解析返回数据(成功、或失败)
                        // code为0000代表获取数据成功，其他则为错误代码
                        //
                        JSONObject jsonObj = AdUtils.toJsonObject(data);
                        String code = AdUtils.getJsonString(jsonObj, "code");
                        if (code.equals("0000")) {

                            // 获取广告数据
                            JSONObject obj = AdUtils.getJsonObject(jsonObj, "data");
                            if (obj == null) {
                                loading = false;
                                loaded = false;
                                if (listener != null) {
                                    listener.onInterstitialLoadFailed("data字段返回为空，请求插屏失败...");
                                }
                            }
                            else {
                                String html = null;
                                try {
                                    // A missing or non-numeric width or height throws into the
                                    // catch below. html then stays null and the load is reported
                                    // as failed; fields read before the throw keep their new
                                    // values and the rest keep the previous ad's.
                                    width = Integer.parseInt(AdUtils.getJsonString(obj, "width"));
                                    width = AdUtils.dpToPx(activity, width);

                                    height = Integer.parseInt(AdUtils.getJsonString(obj, "height"));
                                    height = AdUtils.dpToPx(activity, height);

                                    html = AdUtils.getJsonString(obj, "html");

                                    adId = AdUtils.getJsonString(obj, "adId");
                                    ssp = AdUtils.getJsonString(obj, "ssp");
                                    targetId = AdUtils.getJsonString(obj, "targetId");
                                    clickId = AdUtils.getJsonString(obj, "clickId");
                                    displayTrackerUrl = AdUtils.getJsonString(obj, "displayTrackerUrl");
                                    clickTrackerUrl = AdUtils.getJsonString(obj, "clickTrackerUrl");
                                    extraParam1 = AdUtils.getJsonString(obj, "param1");
                                    extraParam2 = AdUtils.getJsonString(obj, "param2");
                                    extraParam3 = AdUtils.getJsonString(obj, "param3");
                                    extraParam4 = AdUtils.getJsonString(obj, "param4");
                                    adPrice = AdUtils.getJsonString(obj, "adPrice");
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (AdUtils.isNullOrEmpty(html)) {
                                    loading = false;
                                    loaded = false;
                                    if (listener != null) {
                                        listener.onInterstitialLoadFailed("html字段返回为空，请求插屏失败...");
                                    }
                                }
                                else {
                                    if (listener != null) {
                                        listener.onInterstitialHtmlLoaded("adID=" + adId);
                                    }
                                    //
                                    // 开始加载相关界面
                                    //
                                    asyncLoad = false;
                                    // loading stays true here; onPageFinished later clears it and
                                    // either sets loaded or reports a failure, which completes the
                                    // load started in load().
                                    webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                                }
                            }

                        }
                        else {
                            if (listener != null) {
                                listener.onInterstitialLoadFailed("请求插屏内容过程中，返回错误码：" + code + "，请求插屏失败...");
                            }
                            loading = false;
                            loaded = false;
                        }
                    }
                }
            });
        }
        else {

            //
            // 获取 UUID 没有成功！
            //
            GalrovelAD.doInitStuff(activity, GalrovelAD.appKey, GalrovelAD.appChannel, new GalrovelAD.GalrovelADInitCallback() {
                @Override
                public void onInitComplete(boolean suc) {
                    if (suc) {
                        // Retries the whole request, including the onInterstitialLoading callback,
                        // now that initialisation has succeeded.
                        requestAd();
                    }
                    else {
                        if (listener != null) {
                            listener.onInterstitialLoadFailed("请求uuid过程中失败，准备插屏失败...");
                        }
                        loaded = false;
                        loading = false;
                    }
                }
            });

        }

    }


    /**
     * 展示插屏广告(尚未加载完成时不弹出插屏dialog，而是开始加载)
     * @param activityCurr 	当前展示广告 App 上下文，该上下文在当前行为展示前需要传入
     * @see com.galrovel.android.sdk.zplayad.ads.intersititial.InterstitialADManager#requestAd()
     */
    public static void show(Activity activityCurr) {
        // The stored activity is replaced and used for the dialog and for reporting, while the
        // views keep the Activity they were built with.
        activity = activityCurr;
        // When no ad is ready, the call only triggers load(); the ad is not shown when that load
        // finishes, so the caller must call show() again.
        if (loaded) {
            // The success callback and show tracking run even when a dialog is already showing, in
            // which case nothing else happens.
            if (listener != null) {
                listener.onInterstitialShowSuccess();
                EventTracker.track(activity.getApplicationContext(), "show", "Interstitial");
            }
            if (dialog == null || !dialog.isShowing()) {
                dialog = AdUtils.createDialog(activity);
                dialog.setContentView(rootLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // Being non-cancelable, the back key does not close the dialog; it closes only
                // through the close button, the page's close() bridge, dismiss() or release().
                dialog.setCancelable(false);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public final void onDismiss(DialogInterface d) {
                        // On close, the used WebView is destroyed, the views are rebuilt and the
                        // next ad is requested at once, so a later show() can display it.
                        // release() clears this listener so its own dismiss does not trigger a
                        // reload.
                        rootLayout.removeAllViews();
                        webView.destroy();
                        loaded = false;
                        loading = false;
                        loadError = false;
                        buildViews();
                        load();
                        if (listener != null) {
                            listener.onInterstitialDismiss();
                        }
                    }
                });
                // Fits the ad into 80% of each screen dimension; for example, a 1080x1920 screen
                // gives an 864x1536 box.
                Size scaledSize = AdUtils.scaleToFit(
                        width, height,
                        (int)(GalrovelAD.screenWidth * 0.8f), (int)(GalrovelAD.screenHeight * 0.8f)
                );
                // contentLayout already has layout params from being added to rootLayout in
                // buildViews, so setting them here sizes the ad before the dialog appears.
                contentLayout.getLayoutParams().width = scaledSize.getWidth();
                contentLayout.getLayoutParams().height = scaledSize.getHeight();
                // After the dialog appears, a display event is reported with the metadata saved by
                // requestAd and the same adType "3" sent in the request.
                dialog.show();

                /**
                 * 上报展示数据
                 */
                AdUtils.reportAdEvent(activity, new AdEvent(
                        adId,
                        GalrovelAD.appKey,
                        AdUtils.getPlmn(activity),
                        GalrovelAD.appChannel,
                        AdUtils.getUuidOrEmpty(activity),
                        "3",
                        "0",
                        ssp,
                        "android1.0.2",
                        Build.VERSION.RELEASE,
                        clickId,
                        targetId,
                        displayTrackerUrl,
                        clickTrackerUrl,
                        adPrice,
                        extraParam1,
                        extraParam2,
                        extraParam3,
                        extraParam4));
            }
        }
        else {
            load();
        }
    }


    /**
     * 资源回收
     */
    public static void release() {

        //
        // 关闭 插屏dialog（不再重新加载），停止 超时定时器，销毁 WebView
        //
        if (dialog != null) {
            // The dismiss listener is removed first so the dismiss below neither rebuilds the
            // views nor starts a new load.
            dialog.setOnDismissListener(null);
        }
        dismiss();
        if (timer != null) {
            // Stops the page-load timeout so its task cannot run against the destroyed WebView.
            timer.cancel();
        }
        if (webView != null) {
            webView.destroy();
            webView = null;
        }

        //
        // 释放 上下文对象
        //
        activity = null;

        //
        // 取消 ad 请求对象
        //
        if (request != null) {
            // A pending request is cancelled and the listener is cleared below; init must run
            // again to rebuild the WebView and restore the activity and listener before further
            // use.
            request.cancel(true);
            request = null;
        }

        //
        // 释放 广告事件监听器
        //
        listener = null;
    }
}
