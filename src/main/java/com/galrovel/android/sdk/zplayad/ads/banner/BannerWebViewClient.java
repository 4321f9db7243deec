/*
 * Takes the banner WebView through a page load. Each page start arms a timeout timer. Each finish
 * resizes the view to the ad's aspect ratio and, once the size no longer changes, reports
 * completion and either shows the banner or prepares it hidden. All state lives on the shared
 * BannerController (loading, loaded, loadError, sizeRetryCount, the timer and its task), which
 * PageLoadTimeoutTask and the controller also read and write. A resize reloads the same html,
 * which sends the ad through onPageStarted and onPageFinished again.
 */
package com.galrovel.android.sdk.zplayad.ads.banner;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.galrovel.android.sdk.zplayad.GalrovelAD;
import com.galrovel.android.sdk.zplayad.model.Size;
import com.galrovel.android.sdk.zplayad.utils.support.AdUtils;
import com.galrovel.android.sdk.zplayad.utils.tracker.EventTracker;

import java.util.Timer;

final class BannerWebViewClient extends WebViewClient
{
	/**
	 * Package-visible so that PageLoadTimeoutTask can reach the controller through this client.
	 */
	BannerController controller;

	BannerWebViewClient(BannerController controller)
	{
	this.controller = controller;
	}

	// Fits the WebView to the ad's aspect ratio; returns true when the layout changed and the html is reloaded.
	private boolean resizeToAd()
	{
	  boolean resized = false;
	  if (this.controller.sizeRetryCount < 2)
	  {
	    int initialWidth = this.controller.rootView.getWidth();
	    int initialHeight = this.controller.rootView.getHeight();
	    // A root that has not been laid out yet reports 0×0. Each such pass counts toward the
	    // limit, and the screen size is used instead below.
	    if ((initialWidth == 0) && (initialHeight == 0)) {
	      this.controller.sizeRetryCount++;
	    }
	    int width = this.controller.rootView.getWidth();
	    int height = this.controller.rootView.getHeight();
	    if (width == 0) {
	      width = GalrovelAD.screenWidth;
	    }
	    if (height == 0) {
	      height = GalrovelAD.screenHeight;
	    }
	    int scaledWidth;
	    int scaledHeight;
	    // Example: a 320×50 ad in a 1080-wide root gives a ratio of 6.4, so scaledHeight is
	    // 1080/6.4 = 168 and scaledWidth is 1080. An ad at least as wide as the root passes 0×0 to
	    // scaleToFit.
	    if (this.controller.adData.getWidth() < width) {
	      scaledHeight = (int)(width / ((float)this.controller.adData.getWidth() / this.controller.adData.getHeight()));
	      scaledWidth = width;
	    } else {
	      scaledHeight = 0;
	      scaledWidth = 0;
	    }
	    Size size = AdUtils.scaleToFit(scaledWidth, scaledHeight, width, height);
	    // Only a computed size that differs from the WebView's current size triggers a relayout.
	    // Once the WebView already has that size, this returns false and the load can complete.
	    if ((size.getWidth() != this.controller.webView.getWidth()) || (size.getHeight() != this.controller.webView.getHeight()))
	    {
	      ViewGroup.LayoutParams layoutParams = this.controller.webView.getLayoutParams();
	      layoutParams.width = size.getWidth();
	      layoutParams.height = size.getHeight();
	      this.controller.webView.setLayoutParams(layoutParams);
	      this.controller.webView.postInvalidate();
	      // The close button is attached only once; later resizes find it already has a parent.
	      if (this.controller.closeButton.getParent() == null)
	        this.controller.webView.addView(this.controller.closeButton,new FrameLayout.LayoutParams(AdUtils.dpToPx(this.controller.activity, 25),AdUtils.dpToPx(this.controller.activity, 25), Gravity.LEFT | Gravity.BOTTOM));
	      // Reloads the html kept in the WebView tag 200 ms later, which restarts the page
	      // lifecycle and the timeout timer.
	      this.controller.handler.postDelayed(new HtmlReloader(this.controller), 200L);
	      resized = true;
	    }
	  }
	  else
	  {
		  if (this.controller.listenerProxy != null)
			  this.controller.listenerProxy.onBannerLoadFailed("banner处理失败");
	  }
	  return resized;
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
	  super.onPageFinished(view, url);
	  // past the retry limit resizeToAd reports the failure, and the banner is not shown
	  boolean sizeFailed = this.controller.sizeRetryCount >= 2;
	  // sizeFailed is read before resizeToAd, which may raise sizeRetryCount. A pass that reaches
	  // the limit during this call still goes ahead using the screen dimensions.
	  boolean resized = resizeToAd();

	  // A resize means a reload is pending. Completion waits for the next finish, and the next
	  // page start replaces the timer.
	  if (resized)
	  {
	    return;
	  }
	  // The page finished at a stable size, so the timeout timer is stopped before any outcome is
	  // reported.
	  controller.timeoutTimer.cancel();
	  controller.timeoutTimer.purge();
	  if (sizeFailed)
	  {
	    this.controller.loading = false;
	    return;
	  }

	  // The currTime >= check treats a clock that moved backwards as a new finish, not a repeat.
	  // Example: finishes at 5000 ms and 5600 ms; the second is dropped.
	  final long currTime = System.currentTimeMillis();
	  // ignores a second finish within one second
	  if ((currTime >= this.controller.lastPageFinishTime) && (currTime - this.controller.lastPageFinishTime < 1000L)) {
		  return;
	  }
	  this.controller.lastPageFinishTime = currTime;
	  // loading is cleared here so that a retry posted by a failure report can call load() again.
	  this.controller.loading = false;
	  // The outcome runs in a later handler message and reads loadError at that moment.
	  // onReceivedError or the timeout task may have set it during this load.
	  this.controller.handler.postDelayed(new Runnable() {
			  
		    @Override
		    public final void run()
		    {
		      
		      // loaded becomes true only here; start() and refresh() check it to show the banner
		      // without reloading.
		      if (!controller.loadError)
		      {
		        if (controller.listenerProxy != null){
		          controller.listenerProxy.onBannerLoadComplete("banner加载完毕...");
		        }
		        controller.loaded = true;
		        
		        if (controller.shouldDisplay)
		        {
		        	// The same init call as BannerController.showBanner, but with '1' as the
		        	// fifteenth argument. Values are substituted as plain text inside single
		        	// quotes.
		        	String js = "javascript:init("
		    		    		 + "'{adID}',"
		    		    		 + "'{fileName}',"
		    		    		 + "'{resUrl}',"
		    		    		 + "'{ssp}',"
		    		    		 + "'{responseType}',"
		    		    		 + "'{targetId}',"
		    		    		 + "'{clickId}',"
		    		    		 + "'{displayTrackerUrl}',"
		    		    		 + "'{clickTrackerUrl}',"
		    		    		 + "'{adPrice}',"
		    		    		 + "'{param1}',"
		    		    		 + "'{param2}',"
		    		    		 + "'{param3}',"
		    		    		 + "'{param4}','1','{url}')";
		    		    js = js.replace("{adID}", controller.adData.getAdId())
		    		    		 .replace("{fileName}", controller.adData.getFileName())
		    		    		 .replace("{resUrl}", controller.adData.getResUrl())
		    		    		 .replace("{ssp}", controller.adData.getSsp())
		    		    		 .replace("{responseType}", controller.adData.getResponseType())
		    		    		 .replace("{targetId}", controller.adData.getTargetId())
		    		    		 .replace("{clickId}", controller.adData.getClickId())
		    		    		 .replace("{displayTrackerUrl}", controller.adData.getDisplayTrackerUrl())
		    		    		 .replace("{clickTrackerUrl}", controller.adData.getClickTrackerUrl())
		    		    		 .replace("{adPrice}", controller.adData.getAdPrice())
		    		    		 .replace("{param1}", controller.adData.getParam1())
		    		    		 .replace("{param2}", controller.adData.getParam2())
		    		    		 .replace("{param3}", controller.adData.getParam3())
		    		    		 .replace("{param4}", controller.adData.getParam4())
		    		    		 .replace("{url}", controller.adData.getUrl());
		            AdUtils.executeJavascript(controller.webView, js);
 
		          // The show event is tracked only when a listener proxy exists; the controller's
		          // constructor creates one.
		          if (controller.listenerProxy != null)
		          {
		            controller.listenerProxy.onBannerShowSuccess();
		            EventTracker.track(controller.activity.getApplicationContext(), "show", "banner");
		          }
		          controller.webView.setVisibility(View.VISIBLE);
		          AdUtils.executeJavascript(controller.webView, "javascript:isRunning('1')");

		        }
		        else
		        {
		        	// Not displaying: the page is still initialised with the ad data and then sent
		        	// isRunning('0'). A later start() then only has to make the view visible and
		        	// send isRunning('1').
		        	String js = "javascript:init("
		    		    		 + "'{adID}',"
		    		    		 + "'{fileName}',"
		    		    		 + "'{resUrl}',"
		    		    		 + "'{ssp}',"
		    		    		 + "'{responseType}',"
		    		    		 + "'{targetId}',"
		    		    		 + "'{clickId}',"
		    		    		 + "'{displayTrackerUrl}',"
		    		    		 + "'{clickTrackerUrl}',"
		    		    		 + "'{adPrice}',"
		    		    		 + "'{param1}',"
		    		    		 + "'{param2}',"
		    		    		 + "'{param3}',"
		    		    		 + "'{param4}','1','{url}')";
		    		    js = js.replace("{adID}", controller.adData.getAdId())
		    		    		 .replace("{fileName}", controller.adData.getFileName())
		    		    		 .replace("{resUrl}", controller.adData.getResUrl())
		    		    		 .replace("{ssp}", controller.adData.getSsp())
		    		    		 .replace("{responseType}", controller.adData.getResponseType())
		    		    		 .replace("{targetId}", controller.adData.getTargetId())
		    		    		 .replace("{clickId}", controller.adData.getClickId())
		    		    		 .replace("{displayTrackerUrl}", controller.adData.getDisplayTrackerUrl())
		    		    		 .replace("{clickTrackerUrl}", controller.adData.getClickTrackerUrl())
		    		    		 .replace("{adPrice}", controller.adData.getAdPrice())
		    		    		 .replace("{param1}", controller.adData.getParam1())
		    		    		 .replace("{param2}", controller.adData.getParam2())
		    		    		 .replace("{param3}", controller.adData.getParam3())
		    		    		 .replace("{param4}", controller.adData.getParam4())
		    		    		 .replace("{url}", controller.adData.getUrl());
		    		    
		          AdUtils.executeJavascript(controller.webView, js);
		          AdUtils.executeJavascript(controller.webView, "javascript:isRunning('0')");

		        }
		          
		      }
		      else
		      {
		          // An error during the load turns the finish into a failure report, which also
		          // schedules the controller's retry through the proxy.
		          if (controller.listenerProxy != null)
		          {
		        	  controller.listenerProxy.onBannerLoadFailed("banner加载html内容失败...");
		          }
		      }

		    }
		  }
		, 0L);
	    }
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
		  super.onPageStarted(view, url, favicon);
		  // Any timer from an earlier page start, such as the load before a resize reload, is
		  // cancelled, so only one timeout task runs at a time.
		  if ((controller.timeoutTimer != null) && (controller.timeoutTask != null))
		  {
	        try
	        {
	          controller.timeoutTimer.cancel();
	          controller.timeoutTimer.purge();
	          controller.timeoutTask.cancel();
	        }
	        catch (Exception e)
	        {
	        }
		  }

	      // checks every second after ten seconds whether the page is still loading
	      controller.timeoutTimer = new Timer();
	      // loading and loadError are reset here because a reload after a resize starts a fresh
	      // load without going through BannerController.load().
	      controller.loading = true;
	      controller.loadError = false;
	      controller.timeoutTask = new PageLoadTimeoutTask(this);
	      controller.timeoutTimer.schedule(controller.timeoutTask, 10000L, 1000L);
		}
	
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		  // Uses the older four-argument callback; the timeout task also calls it directly with
		  // ERROR_UNKNOWN.
		  super.onReceivedError(view, errorCode, description, failingUrl);
		  controller.listenerProxy.onBannerHtmlLoadFailed(String.valueOf(errorCode));
		  // Setting loadError makes the pending or next finish report a failure instead of
		  // completing.
		  controller.loadError = true;
		}
	
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
		  // Only the default handling runs, and that default cancels the load on an SSL error.
		  super.onReceivedSslError(view, handler, error);
		}
	}
