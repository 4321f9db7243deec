/*
 * Runs on the Timer thread that BannerWebViewClient.onPageStarted schedules, and moves to the UI
 * thread to check the WebView's progress.
 */
package com.galrovel.android.sdk.zplayad.ads.banner;

import android.webkit.WebViewClient;

import java.util.TimerTask;

final class PageLoadTimeoutTask extends TimerTask {
	private BannerWebViewClient owner;

	PageLoadTimeoutTask(BannerWebViewClient owner) {
	this.owner = owner;
	}

	@Override
	public final void run()
	{
	  try
	  {
	    this.owner.controller.activity.runOnUiThread(new Runnable()
	    {
	      @Override
	      public final void run() {

	        // Progress below 100 counts as a timeout. An error is raised through the client so
	        // loadError is set, loading stops, and the timer is cancelled to end further checks.
	        if ((owner.controller.webView != null) && (owner.controller.webView.getProgress() < 100))
	        {
	        	owner.onReceivedError(owner.controller.webView, WebViewClient.ERROR_UNKNOWN, "load timeout...", "");
	        	owner.controller.webView.stopLoading();
	        	owner.controller.timeoutTimer.cancel();
	        	owner.controller.timeoutTimer.purge();
	        	owner.controller.timeoutTask.cancel();
	          }

	    }
	    });
	  }
	  catch (Exception e)
	  {
	  }
	}
}
