package com.galrovel.android.sdk.zplayad.ads.banner;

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
	      private PageLoadTimeoutTask task;

	      {
	    	  this.task = PageLoadTimeoutTask.this;

	      }

	      @Override
	      public final void run() {

	        if ((this.task.owner.controller.webView != null) && (this.task.owner.controller.webView.getProgress() < 100))
	        {
	        	this.task.owner.onReceivedError(this.task.owner.controller.webView, -1, "load timeout...", "");
	        	this.task.owner.controller.webView.stopLoading();
	        	this.task.owner.controller.timeoutTimer.cancel();
	        	this.task.owner.controller.timeoutTimer.purge();
	        	this.task.owner.controller.timeoutTask.cancel();
	          }

	    }
	    });
	  }
	  catch (Exception e)
	  {
	  }
	}
}
