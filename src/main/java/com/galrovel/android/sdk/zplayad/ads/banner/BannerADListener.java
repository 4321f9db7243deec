/*
 * Banner callbacks, declared in load order: loading, page loaded or failed, load complete or
 * failed, shown, and clicked.
 */
package com.galrovel.android.sdk.zplayad.ads.banner;

/**
 * Banner 广告事件监听器
 */
public interface BannerADListener {

    void onBannerLoading(String msg);

    void onBannerHtmlLoaded(String msg);

    void onBannerHtmlLoadFailed(String errorCode);

    void onBannerLoadComplete(String msg);

    void onBannerLoadFailed(String msg);

    void onBannerShowSuccess();

    void onBannerClick();
}
