/*
 * Bridges calls from ad page JavaScript to native SDK actions. BannerController registers an
 * instance on the banner WebView under the name androidInterface, and each method passes its
 * string arguments on to AdUtils. WebView calls these methods on a background thread, not the UI
 * thread. So every method posts its work to the activity's UI thread with runOnUiThread before it
 * touches the activity.
 */
package com.galrovel.android.sdk.zplayad.ads;

import android.app.Activity;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.galrovel.android.sdk.zplayad.GalrovelAD;
import com.galrovel.android.sdk.zplayad.model.AdEvent;
import com.galrovel.android.sdk.zplayad.utils.support.AdUtils;

public class ADScriptInterface
{
  /**
   * Serves as the Context for every AdUtils call and as the route to the UI thread.
   */
  private Activity activity;
  
  public ADScriptInterface(Activity activity)
  {
    this.activity = activity;
  }
  
  @JavascriptInterface
  public void reportADEvent(final String adID, final String adType, final String eventType, final String ssp, final String clickID, final String targetID, final String displayTrackerUrl, final String clickTrackerUrl, final String adPrice, final String param1, final String param2, final String param3, final String param4)
  {
    this.activity.runOnUiThread(new Runnable()
    {
      @Override
      public final void run()
      {
        // The operator code and device uuid are read when the event is reported, so each event
        // carries current values. The SDK version string and OS release are added alongside the
        // app key and channel from GalrovelAD.
        String plmn = AdUtils.getPlmn(ADScriptInterface.this.activity);
        String uuid = AdUtils.getUuidOrEmpty(ADScriptInterface.this.activity);
        AdUtils.reportAdEvent(ADScriptInterface.this.activity, new AdEvent(adID, GalrovelAD.appKey, plmn, GalrovelAD.appChannel, uuid, adType, eventType, ssp, "android1.0.2", Build.VERSION.RELEASE, clickID, targetID, displayTrackerUrl, clickTrackerUrl, adPrice, param1, param2, param3, param4));
      }
    });
  }
  
  @JavascriptInterface
  public void startDownload(final String adID, final String adType, final String ssp, final String url, final String title, final String clickID, final String targetID, final String displayTrackerUrl, final String clickTrackerUrl, final String adPrice, final String packageName, final String versionCode, final String param3, final String param4)
  {
    this.activity.runOnUiThread(new Runnable()
    {
      @Override
      public final void run()
      {
        // A null or empty title is replaced by a fixed default label before the download is handed
        // to AdUtils.
        AdUtils.downloadApk(ADScriptInterface.this.activity, url, adID, AdUtils.isNullOrEmpty(title) ? "文件" : title, adType, ssp, clickID, targetID, displayTrackerUrl, clickTrackerUrl, adPrice, packageName, versionCode, param3, param4);
      }
    });
  }
  
  @JavascriptInterface
  public void openBrowser(final String adID, final String adType, String reserved, final String ssp, final String url, final String clickID, final String targetID, final String displayTrackerUrl, final String clickTrackerUrl, final String adPrice, final String param1, final String param2, final String param3, final String param4)
  {
    this.activity.runOnUiThread(new Runnable()
    {
      @Override
      public final void run()
      {
        // The reserved argument is not passed on; an empty string fills the first slot after the
        // activity instead.
        AdUtils.showWebDialog(ADScriptInterface.this.activity, "", adID, adType, ssp, url, clickID, targetID, displayTrackerUrl, clickTrackerUrl, adPrice, param1, param2, param3, param4);
      }
    });
  }
}
