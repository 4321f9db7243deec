/*
 * JavaScript bridge for the interstitial page. close() hops to the UI thread and dismisses the
 * shared interstitial dialog through the manager's static dismiss. It then reports a click to the
 * listener and records a click tracking event, doing both only when a listener was supplied.
 */
package com.galrovel.android.sdk.zplayad.ads.intersititial;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.galrovel.android.sdk.zplayad.utils.tracker.EventTracker;

/**
 * 插屏广告交互接口
 */
public class InterstitialADInterface {

    private Activity 			activity;
    private InterstitialADListener 	listener;


    public InterstitialADInterface(Activity _activity, InterstitialADListener _listener) {
        activity = _activity;
        listener = _listener;
    }


    @JavascriptInterface
    public void close() {
        activity.runOnUiThread(
            new Runnable() {
                @Override
                public final void run() {
                    InterstitialADManager.dismiss();
                    if (listener != null) {
                        listener.onInterstitialClick();
                        EventTracker.track(activity.getApplicationContext(), "click", "Interstitial");
                    }
                }
            }
        );
    }
}
