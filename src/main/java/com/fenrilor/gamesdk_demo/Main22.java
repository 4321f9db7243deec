/*
 * Runs a splash screen that tries to show one interstitial ad, then starts
 * com.aunityplugin.MainActivity and finishes itself. onCreate builds a white layout with a hidden,
 * centered button and reads the app id from the manifest metadata. It then calls startAD, which
 * initializes the ad SDK, registers the listener and asks for a load. From there the listener
 * callbacks choose the path: a failed load or display goes straight to the game, a completed load
 * shows the ad at most once, and a click on the ad reveals the button so the user enters the game
 * by tapping it. The callbacks share staying, adNotClicked and showCount.
 */
package com.fenrilor.gamesdk_demo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.galrovel.android.sdk.zplayad.GalrovelAD;
import com.galrovel.android.sdk.zplayad.ads.intersititial.InterstitialADListener;

public class Main22 extends Activity {
	/**
	 * Cleared on every path that starts the game, so a later load-complete callback does not show
	 * an ad after the hand-off.
	 */
	private boolean staying = true;
	/**
	 * Cleared by an ad click. After that, load-complete neither shows an ad nor navigates, which
	 * leaves the user on the now-visible button.
	 */
	private boolean adNotClicked = true;
	private int showCount = 0;
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			 RelativeLayout layoutInfo = new RelativeLayout(this);
		    layoutInfo.setBackgroundColor(Color.WHITE);
		    setContentView(layoutInfo);
		    enterGameButton = new Button(this);
		    enterGameButton.setVisibility(View.GONE);
		    enterGameButton.setTextSize(24.0f);
		    enterGameButton.setTextColor(Color.BLACK);
		    enterGameButton.setText("进入游戏");
		    enterGameButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					staying = false;
					Intent in = new Intent(Main22.this,com.aunityplugin.MainActivity.class);
					startActivity(in);
					finish();
				}
			});
		    RelativeLayout.LayoutParams buttonLy = new RelativeLayout.LayoutParams(
	                RelativeLayout.LayoutParams.WRAP_CONTENT,
	                RelativeLayout.LayoutParams.WRAP_CONTENT);
		    buttonLy.addRule(RelativeLayout.CENTER_IN_PARENT);
		    layoutInfo.addView(enterGameButton, buttonLy);
		    // Kept if the metadata lookup throws, for example when metaData is null. If the key is
		    // missing, getString returns null instead, and that null is passed to init as it is.
		    String appId = "YOUR_APP_ID";
		    try {
				ApplicationInfo appInfo = getPackageManager()
				        .getApplicationInfo(getPackageName(),
				                PackageManager.GET_META_DATA);
				 appId = appInfo.metaData.getString("lenovo.open.appid");

				}catch (Exception e) {
				}
		 startAD(appId);
		}
		Button enterGameButton;
	     public void startAD(String appId){
		        //初始化，第一个参数是Activity对象，第二个参数是APPID
		        GalrovelAD.init(this, appId);
	        	GalrovelAD.initInterstitial(this,new InterstitialADListener() {	
	        		
					//打开插屏成功
					@Override
					public void onInterstitialShowSuccess() {
						showLog("插屏展示成功");
					}
					
					@Override
					public void onInterstitialLoading(String msg) {
						
					}
					
					//插屏请求失败
					@Override
					public void onInterstitialLoadFailed(String msg) {
						showLog("插屏请求失败 msg ==> " + msg);
						enterGameButton.setVisibility(View.VISIBLE);
						staying = false;
						Intent in = new Intent(Main22.this,com.aunityplugin.MainActivity.class);
						startActivity(in);
						finish();
						
					}
					
					//插屏加载成功，显示插屏
					@Override
					public void onInterstitialLoadComplete(String msg) {
						showLog("插屏预加载成功");
						// The first completed load, with staying true, showCount 0 and no click,
						// shows the ad and raises showCount to 1. Any later load skips showing and
						// starts the game unless the ad was clicked.
						if(staying && showCount < 1 && adNotClicked){
							showCount++;
							showInterstitial();
						}else{
							if(adNotClicked){
								staying = false;
								Intent in = new Intent(Main22.this,com.aunityplugin.MainActivity.class);
								startActivity(in);
								finish();
							}
						}

					}
					
					@Override
					public void onInterstitialHtmlLoaded(String msg) {
						showLog("插屏请求成功");
					}

					
					@Override
					public void onInterstitialHtmlLoadFailed(String errorCode) {
						showLog("插屏展示失败" + errorCode);
						staying = false;
						Intent in = new Intent(Main22.this,com.aunityplugin.MainActivity.class);
						startActivity(in);
						finish();
						enterGameButton.setVisibility(View.VISIBLE);
					}

		            //插屏关闭
		            @Override
		            public void onInterstitialDismiss() {
		            	
		            }

		            //插屏点击
		            @Override
		            public void onInterstitialClick() {
		               adNotClicked = false;
		               enterGameButton.setVisibility(View.VISIBLE);
		            }
		        });
		        GalrovelAD.prepareInterstitial();
		    }
	    public void showLog(String out){
	    	Log.i("log", out);
	    }
	private void showInterstitial(){
		        GalrovelAD.showInterstitial(this);
		    }
}
