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
        final InterstitialADInterface owner = this;
        activity.runOnUiThread(
            new Runnable() {
                @Override
                public final void run() {
                    InterstitialADManager.dismiss();
                    if (owner.listener != null) {
                        owner.listener.onInterstitialClick();
                        EventTracker.track(owner.activity.getApplicationContext(), "click", "Interstitial");
                    }
                }
            }
        );
    }
}
