/*
 * Interstitial callbacks, declared in the order the ad goes through: loading, page loaded or
 * failed, load complete or failed, shown, clicked, and dismissed.
 */
package com.galrovel.android.sdk.zplayad.ads.intersititial;

/**
 * 插屏广告事件监听器
 */
public interface InterstitialADListener {

    void onInterstitialLoading(String msg);

    void onInterstitialHtmlLoaded(String msg);

    void onInterstitialHtmlLoadFailed(String errorCode);

    void onInterstitialLoadComplete(String msg);

    void onInterstitialLoadFailed(String msg);

    void onInterstitialShowSuccess();

    void onInterstitialClick();

    void onInterstitialDismiss();
}
