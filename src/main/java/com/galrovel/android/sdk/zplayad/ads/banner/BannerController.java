/*
 * Loads one banner ad and shows it inside a ViewGroup supplied by the caller. load() requests ad
 * data from the server, stores the returned html and posts HtmlLoader. BannerWebViewClient then
 * sizes the hidden WebView, reports completion and makes it visible only if start() has set
 * shouldDisplay. The flags loaded, loading, loadError and shouldDisplay are shared with the web
 * view client and PageLoadTimeoutTask. stop() and hide() make the view invisible, and destroy()
 * releases the WebView, after which scheduled loaders and retries skip their work. Every listener
 * call passes through BannerListenerProxy, which also schedules retries when a load fails.
 */
package com.galrovel.android.sdk.zplayad.ads.banner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;

import com.galrovel.android.sdk.zplayad.GalrovelAD;
import com.galrovel.android.sdk.zplayad.ads.ADScriptInterface;
import com.galrovel.android.sdk.zplayad.utils.http.HttpCallBack;
import com.galrovel.android.sdk.zplayad.utils.http.HttpRequestTask;
import com.galrovel.android.sdk.zplayad.utils.support.AdUtils;
import com.galrovel.android.sdk.zplayad.utils.tracker.EventTracker;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public final class BannerController
{
  /**
   * BannerWebViewClient attaches this to the WebView on the first resize that changes the layout.
   */
  Button closeButton;
  /**
   * Holds the parsed ad response; null until a response has been parsed. Its fields fill the
   * JavaScript init call, and its width and height set the aspect ratio used for resizing.
   */
  protected AdUtils adData;
  Activity activity;
  Handler handler;
  public String html;
  protected BannerADListener listener;
  protected BannerListenerProxy listenerProxy;
  ViewGroup rootView;
  /**
   * Counts layout passes that found the root view at 0×0; once it reaches 2, the web view client
   * stops resizing and reports a failure.
   */
  int sizeRetryCount;
  /**
   * True between start() and stop(); decides whether a finished load is made visible or kept
   * hidden.
   */
  boolean shouldDisplay = false;
  /**
   * BannerWebViewClient creates a new timer on each page start and cancels it on finish, on
   * timeout, or at the next page start.
   */
  Timer timeoutTimer;
  TimerTask timeoutTask;
  WebView webView;
  
  /**
   * loading blocks overlapping load() calls and is cleared on every failure path and on page
   * finish. loaded becomes true only after a page finishes without an error. loadError is set by
   * page errors and timeouts.
   */
  boolean loaded = false;
  boolean loading = false;
  boolean loadError = false;
  /**
   * Time of the last accepted page finish; a repeat finish within one second of it is dropped.
   */
  long lastPageFinishTime = 0L;
  /**
   * This counter is only ever incremented, so the retry limit covers the controller's whole life,
   * not each separate load.
   */
  private int failCount = 0;
  
  @SuppressLint({"SetJavaScriptEnabled"})
  public BannerController(Activity activity, ViewGroup rootView, BannerADListener listener)
  {
    this.activity = activity;
    this.rootView = rootView;
    this.listener = listener;
    this.listenerProxy = new BannerListenerProxy();
    // Bound to the looper of the thread that builds the controller; HtmlLoader, HtmlReloader,
    // retries and finish handling all run there.
    this.handler = new Handler();
    this.webView = AdUtils.createWebView(activity);
    // fixed id, used by destroy() to find the WebView again
    this.webView.setId(33554435);
    // The page script reaches native code through these two names, and the same activity backs
    // both.
    this.webView.addJavascriptInterface(new BannerADInterface(this, activity), "BannerAD");
    this.webView.addJavascriptInterface(new ADScriptInterface(activity), "androidInterface");
    this.webView.setWebViewClient(new BannerWebViewClient(this));
    this.webView.setWebChromeClient(new WebChromeClient() {});
    closeButton = new Button(activity);
    closeButton.setBackground(AdUtils.loadDrawable("zplayad_btn_tag", activity));
    closeButton.setOnClickListener( new View.OnClickListener()
    {
      @Override
      public final void onClick(View view) {}
    });
    // The WebView starts at full size and hidden; BannerWebViewClient later resizes it to the ad's
    // aspect ratio.
    this.rootView.addView(webView,  new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    this.webView.setVisibility(View.INVISIBLE);
  }
  
  public final boolean isLoaded()
  {
    return this.loaded;
  }
  protected final void showBanner()
  {
    // Builds the page init call by plain text substitution of each placeholder, with '0' as the
    // fifteenth argument. Example: an ad id of 42 turns '{adID}' into '42'. adData must already be
    // set.
    String js = "javascript:init('{adID}','{fileName}','{resUrl}','{ssp}','{responseType}','{targetId}','{clickId}','{displayTrackerUrl}','{clickTrackerUrl}','{adPrice}','{param1}','{param2}','{param3}','{param4}','0','{url}')".replace("{adID}", this.adData.getAdId()).replace("{fileName}", this.adData.getFileName()).replace("{resUrl}", this.adData.getResUrl()).replace("{ssp}", this.adData.getSsp()).replace("{responseType}", this.adData.getResponseType()).replace("{targetId}", this.adData.getTargetId()).replace("{clickId}", this.adData.getClickId()).replace("{displayTrackerUrl}", this.adData.getDisplayTrackerUrl()).replace("{clickTrackerUrl}", this.adData.getClickTrackerUrl()).replace("{adPrice}", this.adData.getAdPrice()).replace("{param1}", this.adData.getParam1()).replace("{param2}", this.adData.getParam2()).replace("{param3}", this.adData.getParam3()).replace("{param4}", this.adData.getParam4()).replace("{url}", this.adData.getUrl());
	try
	{
	  AdUtils.executeJavascript(this.webView, js);
	}
    catch (Exception e)
    {
    }   
	  // Show success and the show event are reported after the try block, whether or not the
	  // script call threw.
	  this.listenerProxy.onBannerShowSuccess();
	  EventTracker.track(this.activity.getApplicationContext(), "show", "banner");
  }
  
  /**
   * Clearing shouldDisplay keeps the banner hidden on a later refresh() until start() is called
   * again; the page is also sent isRunning('0').
   */
  public final void stop() {
    this.shouldDisplay = false;
    this.webView.setVisibility(View.INVISIBLE);
    AdUtils.executeJavascript(this.webView, "javascript:isRunning('0')");
  }
  
  public final void start() {
    this.shouldDisplay = true;
    resumeDisplay();
  }
  /**
   * Builds the ad request from device and app details and handles the reply in the HttpCallBack;
   * adType and adChannel are fixed values.
   */
  private void requestAd() {
	    HttpRequestTask request = new HttpRequestTask("http://adserver.example/ad/view", this.activity);
	    request.addParam("appKey", GalrovelAD.appKey);
	    request.addParam("appChannel", GalrovelAD.appChannel);
	    request.addParam("os", "0");
	    request.addParam("uuid", AdUtils.getUuidOrEmpty(this.activity));
	    request.addParam("isAsync", "1");
	    request.addParam("screenMode", AdUtils.getScreenOrientation(this.activity));
	    request.addParam("adType", "2");
	    request.addParam("terminalType", AdUtils.isTabletSize(GalrovelAD.screenWidth, GalrovelAD.screenHeight, GalrovelAD.screenDensity));
	    request.addParam("plmn", AdUtils.getPlmn(this.activity));
	    request.addParam("netEnv", AdUtils.getNetworkEnv(this.activity));
	    request.addParam("sdkVersion", "android1.0.2");
	    request.addParam("osVersion", Build.VERSION.RELEASE);
	    request.addParam("appVersion", AdUtils.getAppVersionName(this.activity));
	    request.addParam("adChannel", "GALROVEL");
	    request.execute(new HttpCallBack()
	    {

	      @Override
	      public final void onCallBack(String data, String extra)
	      {
	        // A null reply counts as a failure; loading is cleared before the proxy is told, so
	        // its delayed retry can call load() again.
	        if (data == null)
	        {
	          BannerController.this.loaded = false;
	          BannerController.this.loading = false;
	  
	          if (BannerController.this.listenerProxy != null) {
	            BannerController.this.listenerProxy.onBannerLoadFailed("与服务器交互失败，获取banner内容失败...");
	          }
	          return;
	        }
	        JSONObject jsonObject = AdUtils.toJsonObject(data);
	        String code = AdUtils.getJsonString(jsonObject, "code");
	      
	        // Only the code 0000 counts as success; any other code is included in the failure
	        // message.
	        if (code.equals("0000")) {
	          JSONObject dataObject = AdUtils.getJsonObject(jsonObject, "data");
	          if (dataObject == null) {
	            if (BannerController.this.listenerProxy != null) {
	              BannerController.this.listenerProxy.onBannerLoadFailed("获取banner内容失败，data字段返回为空...");
	            }
	       
	            BannerController.this.loaded = false;
	            BannerController.this.loading = false;
	          }
	          else {
	        	  String html = AdUtils.getJsonString(dataObject, "html");
	        	  try
	        	    {
	        	      // A parse failure is only printed, which leaves adData at its earlier value;
	        	      // the html check below still runs.
	        	      BannerController.this.adData = new AdUtils(dataObject);
	        	    }
	        	    catch (Exception e)
	        	    {
	        	      e.printStackTrace();
	        	    }
	        	  if (AdUtils.isNullOrEmpty(html)) {
		                if (BannerController.this.listenerProxy != null) {
		                	BannerController.this.listenerProxy.onBannerLoadFailed("获取banner内容失败，html字段返回为空...");
		                }
		                BannerController.this.loaded = false;
		                BannerController.this.loading = false;
		              }
		        	  else
		        	  {	 
		        		BannerController.this.html = html;
		        		// Posting hands the WebView load to the handler's thread. From here
		        		// BannerWebViewClient drives the rest, and loading stays true until a page
		        		// finishes.
		        		BannerController.this.handler.postDelayed(new HtmlLoader(BannerController.this), 0L);
		        	    if (BannerController.this.listenerProxy != null) {
		        	      BannerController.this.listenerProxy.onBannerHtmlLoaded("adID=" + BannerController.this.adData.getAdId());
		        	      
		        	    }
		        	  }
	          }

	        }
	        else {
	          if (BannerController.this.listenerProxy != null) {
	            BannerController.this.listenerProxy.onBannerLoadFailed("获取banner内容失败，返回错误码：" + code);
	          }
	          BannerController.this.loaded = false;
	          BannerController.this.loading = false;
	        }
	      }
	    });
  }
  
  /**
   * Entry point for fetching an ad; does nothing while a load is already in progress.
   */
  public final void load()
  {
    if (!this.loading)
    {
      this.loading = true;
      if (this.listenerProxy != null)
      {
        this.listenerProxy.onBannerLoading("banner开始进行加载...");
      }
      // Without a stored uuid, the SDK is initialised first, and the request is sent only if
      // initialisation succeeds.
      if (AdUtils.hasUuid(this.activity))
      {
        requestAd();
      }
      else {
    	  
        GalrovelAD.doInitStuff(this.activity, GalrovelAD.appKey, GalrovelAD.appChannel, new GalrovelAD.GalrovelADInitCallback()
        {

          @Override
          public final void onInitComplete(boolean isOK)
          {
            if (isOK)
            {
              BannerController.this.requestAd();
              return;
            }
            BannerController.this.loading = false;
            BannerController.this.loaded = false;
            if (BannerController.this.listenerProxy != null)
            {
              BannerController.this.listenerProxy.onBannerLoadFailed("在获取uuid过程中失败，加载banner失败..");
            }
          }
        });
      }
    }
  }

	 /**
	  * Shows an already loaded banner or starts a load, but only while shouldDisplay is set.
	  */
	 public final void refresh()
	 {
	   resumeDisplay();
	 }
	  
	  /**
	   * Unlike stop(), this keeps shouldDisplay, so a later refresh() shows the banner again. It
	   * does nothing after destroy().
	   */
	  public final void hide() {
	    if (this.webView != null) {
	      this.webView.setVisibility(View.INVISIBLE);
	      AdUtils.executeJavascript(this.webView, "javascript:isRunning('0')");
	    }
	  }
	  /**
	   * Finds the WebView by its fixed id rather than through the field; errors from destroying or
	   * removing it are swallowed.
	   */
	  public final void destroy() {
		    WebView banner = this.rootView.findViewById(33554435);
		    if (banner != null) {
			    try {
				      banner.destroy();
				      this.rootView.removeView(banner);

				    }
				    catch (Exception e)
				    {
				    }
		    }
		    // With the field null, HtmlLoader, HtmlReloader, the timeout task and failure retries
		    // all skip their work.
		    this.webView = null;
	  }
  /**
   * When the ad is not loaded yet, load() runs, and BannerWebViewClient shows the banner on finish
   * because shouldDisplay is already true.
   */
  private void resumeDisplay()
  {
	if (!this.shouldDisplay)
		return;
	if (this.loaded)
	{
	  this.webView.setVisibility(View.VISIBLE);
	  AdUtils.executeJavascript(this.webView, "javascript:isRunning('1')");
	  return;
	}
	load();
  }
  
	/**
	 * Forwards each callback to the caller's listener when one is set, so internal code can report
	 * events without checking that listener for null.
	 */
	public final class BannerListenerProxy
	  implements BannerADListener
	{

		private BannerController owner;

		protected BannerListenerProxy()
		{
		this.owner = BannerController.this;
		}

		  @Override
		  public final void onBannerClick()
		  {
		    if (this.owner.listener != null) {
		      this.owner.listener.onBannerClick();
		    }
		  }

		  @Override
		  public final void onBannerHtmlLoadFailed(String msg)
		  {
		    if (this.owner.listener != null) {
		      this.owner.listener.onBannerHtmlLoadFailed(msg);
		    }
		  }

		  @Override
		  public final void onBannerHtmlLoaded(String msg)
		  {
		    if (this.owner.listener != null) {
		      this.owner.listener.onBannerHtmlLoaded(msg);
		    }
		  }

		  @Override
		  public final void onBannerLoadComplete(String msg)
		  {
		    if (this.owner.listener != null) {
		      this.owner.listener.onBannerLoadComplete(msg);
		    }
		  }

		  @Override
		  public final void onBannerLoadFailed(String msg)
		  {
		    // retries the load up to three times while the WebView still exists
		    this.owner.failCount++;
		    // Example: failures one to three each post load() after 1200 ms, while the fourth and
		    // later are only forwarded. The delay gives failure paths that clear loading after
		    // reporting time to do so before load() checks it.
		    if ((this.owner.webView != null) && (this.owner.failCount <= 3)) {
		      this.owner.handler.postDelayed(new Runnable()
		      {
		        @Override
		        public final void run()
		        {
		          owner.load();
		        }
		      }
		      , 1200L);
		    }
		    if (this.owner.listener != null) {
		      this.owner.listener.onBannerLoadFailed(msg);
		    }
		  }

		  @Override
		  public final void onBannerLoading(String msg)
		  {
		    if (this.owner.listener != null) {
		      this.owner.listener.onBannerLoading(msg);
		    }
		  }

		  @Override
		  public final void onBannerShowSuccess()
		  {
		    if (this.owner.listener != null) {
		      this.owner.listener.onBannerShowSuccess();
		    }
		  }
		}
}
