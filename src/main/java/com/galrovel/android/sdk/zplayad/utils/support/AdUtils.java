/*
 * Static helpers for an ad SDK, plus a plain holder for ad fields parsed from JSON. The main path
 * starts in showWebDialog, which opens an ad page in a dialog WebView and sends any download the
 * page starts to downloadApk. downloadApk checks the installed version, the storage state and
 * existing records in DatabaseHelper against the DownloadManager. It then either reuses a valid
 * APK already on external storage or lets startApkDownload enqueue a DownloadManager request and
 * record it. onDownloadComplete finds that record by download ID, checks that the APK parses,
 * moves it to a waiting-install record and opens the package installer. downloadApk and
 * onDownloadComplete both rebuild the same directory and the name packageName_versionCode.apk, so
 * they must stay in step; the remaining helpers cover reflection, JSON, preferences, screen math
 * and network class.
 */
package com.galrovel.android.sdk.zplayad.utils.support;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.galrovel.android.sdk.zplayad.GalrovelAD;
import com.galrovel.android.sdk.zplayad.model.AdEvent;
import com.galrovel.android.sdk.zplayad.model.Size;
import com.galrovel.android.sdk.zplayad.module.service.ADEventReport;
import com.galrovel.android.sdk.zplayad.ui.ProgressView;
import com.galrovel.android.sdk.zplayad.utils.database.DatabaseHelper;
import com.galrovel.android.sdk.zplayad.utils.http.HttpRequestTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the JSON constructor gives instances their ad fields; every other member is static and
 * needs no instance.
 */
@TargetApi(11)
public class AdUtils {

	/**
	 * 在对话框中用WebView打开广告页面，页面触发下载时开始下载APK
	 * 
	 * @param url 广告页面地址
	 * @param param1 包名
	 * @param param2 版本号
	 */
	 public static void showWebDialog(final Activity activity, final String showedName, final String adID, final String adType, final String ssp, final String url, final String clickId,
				final String targetId, final String displayTrackerUrl, final String clickTrackerUrl,
				final String adPrice, final String param1, final String param2, final String param3,
				final String param4) {
		     // The dialog and WebView are built on the UI thread, so showWebDialog may be called
		     // from any thread; the method returns before any of this work runs.
		     activity.runOnUiThread(new Runnable() {
		        @Override
		        public void run () {
		        	// createDialog matches the activity's fullscreen flag, so the dialog uses the
		        	// same window style as its host.
		        	final Dialog dialog = AdUtils.createDialog(activity);
			    		FrameLayout contentView = new FrameLayout(activity);
			    		WebView webView = new WebView(activity);
			    		WebSettings webSettings = webView.getSettings();
			    		// JavaScript is on so the ad page's scripts run, and LOAD_NO_CACHE makes
			    		// every open fetch the page again.
			    		webSettings.setJavaScriptEnabled(true);
						webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
						webSettings.setSupportZoom(false);
						webSettings.setBuiltInZoomControls(false);
						webSettings.setUseWideViewPort(false);
						webView.setHorizontalScrollbarOverlay(false);
						webView.setHorizontalScrollBarEnabled(false);
			    		// 加载中提示动画
			    		final ProgressView loadingIndicator = new ProgressView(activity);
			    		FrameLayout.LayoutParams webViewParam = new FrameLayout.LayoutParams(
			    				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			    		contentView.addView(webView, webViewParam);
			    		FrameLayout.LayoutParams contentParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
			    				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			    		// The indicator is added after the WebView, so it draws centred on top of
			    		// the page.
			    		contentView.addView(loadingIndicator, contentParam);
			    		dialog.setContentView(contentView);
			    		
			    		webView.setWebViewClient(new WebViewClient() {
			    			// Returning true means the WebView never navigates by itself: ordinary
			    			// URLs are reloaded in this same view, while intent: URLs are parsed
			    			// and handed to another app.
			    			public boolean shouldOverrideUrlLoading(WebView view, String url) {
			    				Uri uri = Uri.parse(url);
			    				String scheme = uri.getScheme();
			    				if ("intent".equals(scheme)) {
			    					try {
			    						Intent intent = Intent.parseUri(url, 0);
			    						// 仅以浏览器可打开的隐式Intent启动
			    						intent.addCategory(Intent.CATEGORY_BROWSABLE);
			    						// With the component and selector cleared and BROWSABLE
			    						// added, the intent can only resolve through normal
			    						// matching to activities that declare the browsable
			    						// category.
			    						intent.setComponent(null);
			    						intent.setSelector(null);
			    						PackageManager pm = activity.getPackageManager();
			    						List<ResolveInfo> info = pm.queryIntentActivities(intent, 0);
			    						// Starting only when at least one activity matches avoids
			    						// ActivityNotFoundException; with no match the link is
			    						// dropped and the page stays as it is.
			    						if (info != null && info.size() > 0) {
			    							activity.startActivity(intent);
			    						}
			    					} catch (URISyntaxException e) {
			    						// A malformed intent URI is only logged, and because true
			    						// is still returned, nothing loads.
			    						e.printStackTrace();
			    					}
			    				} else {
			    					view.loadUrl(url);
			    				}
			    				return true;
			    			}

			    			@Override
			    			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			    				super.onPageStarted(view, url, favicon);
			    				// The indicator is reset to 0% at every page start, updated by
			    				// onProgressChanged, and hidden when the page finishes or fails.
			    				loadingIndicator.setTips("0%");
			    				loadingIndicator.setVisibility(View.VISIBLE);
			    			}

			    			@Override
			    			public void onPageFinished(WebView view, String url) {
			    				super.onPageFinished(view, url);
			    				loadingIndicator.setVisibility(View.GONE);
			    			}

			    			@Override
			    			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			    				super.onReceivedError(view, errorCode, description, failingUrl);
			    				loadingIndicator.setVisibility(View.GONE);
			    			}
			    		});

			    		webView.setWebChromeClient(new WebChromeClient() {
			    			@Override
			    			public void onProgressChanged(WebView view, int newProgress) {
			    				super.onProgressChanged(view, newProgress);
			    				// newProgress runs from 0 to 100, so a value of 45 shows "45%".
			    				loadingIndicator.setTips(newProgress + "%");
			    			}
			    		});
			    		
			    		webView.setDownloadListener(new DownloadListener() {

							@Override
							public void onDownloadStart(final String url,
									String userAgent, String contentDisposition,
									String mimetype, long contentLength) {
				    				// Any download the page starts goes to downloadApk, whatever
				    				// its MIME type, and carries the ad's metadata; the APK
				    				// address is the one the page gave, not the dialog's url.
				    				AdUtils.downloadApk(activity, url, adID, showedName, adType, ssp,
				    								clickId, targetId, displayTrackerUrl, clickTrackerUrl, adPrice, param1, param2,
				    								param3, param4);
				    				if (dialog != null && dialog.isShowing()) {
				    					// The dialog is closed once the download has been handed
				    					// off, so the user returns to the activity while
				    					// downloadApk shows its own toasts.
				    					dialog.cancel();
				    					dialog.dismiss();
				    				}
								}
			    			
			    		});
			    		webView.loadUrl(url);
			    		dialog.show();
		        }
		     });
	        }

	
	/**
	 * 执行指定对象的方法（方法需在该类中声明）
	 * @param targetObject 目标对象
	 * @param methodName 方法名
	 * @param parameterTypes 参数类型数组
	 * @param params     参数变量数组    
	 * @return Object    方法返回值，失败时为null
	 */
	public static Object invokeMethod(Object targetObject, String methodName, Class<?>[] parameterTypes, Object[] params) {
		// A null targetObject throws here, outside the try, so the caller gets the exception
		// instead of null.
		Class<?> targetClass = targetObject.getClass();
		// The name must be declared on the exact class, yet getMethod then finds only public
		// methods by the full signature; a private or inherited method, or wrong parameterTypes,
		// gives null. A void or null-returning method also gives null.
		if (hasDeclaredMethod(targetClass, methodName)) {
			try {
				Method method = targetClass.getMethod(methodName, parameterTypes);
				return method.invoke(targetObject, params);
			} catch (Exception e) {
				Log.e("gmAnalyticsTracker", "[ERROR] can not invoke: " + methodName + e.getMessage());
			}
		}
		return null;
	}

	/**
	 * 执行指定类的静态方法（方法需在该类中声明）
	 * @param className 目标类名
	 * @param methodName 方法名
	 * @param parameterTypes 参数类型数组
	 * @param params     参数变量数组    
	 * @return Object    方法返回值，失败时为null
	 */
	public static Object invokeStaticMethod(String className, String methodName, Class<?>[] parameterTypes, Object[] params) {
		Class<?> targetClass;
		try {
			targetClass = Class.forName(className);
			if (hasDeclaredMethod(targetClass, methodName)) {
				Method method = targetClass.getMethod(methodName, parameterTypes);
				// The class is passed as the receiver, which invoke ignores for static methods. A
				// missing class, missing method or any thrown exception is swallowed and gives
				// null.
				return method.invoke(targetClass, params);
			}
		} catch (Exception e) {
			// 忽略，返回null
		}
		return null;
	}

	/**
	 * 判断方法是否存在    
	 */
	private static boolean hasDeclaredMethod(Class<?> targetClass, String methodName) {
		// getDeclaredMethods lists private and protected methods but no inherited ones, and the
		// match ignores parameter types, so any overload with that name counts.
		Method[] methods = targetClass.getDeclaredMethods();
		for (Method method : methods) {
			if (method.getName().equals(methodName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * These fields are set only by the JSON constructor; the empty constructor leaves zeros and
	 * nulls.
	 */
	private int width;
	private int height;
	private String url;
	private String adId;
	private String resUrl;
	private String fileName;
	private String ssp;
	private String clickId;
	private String targetId;
	private String displayTrackerUrl;
	private String clickTrackerUrl;
	private String adPrice;
	private String responseType;
	private String param1;
	private String param2;
	private String param3;
	private String param4;
	
	public AdUtils() {}
	
	public AdUtils(JSONObject json) {
		// getInt and getString throw on a missing key, so parsing stops at the first absent one.
		// For example, if "ssp" is missing, width through fileName are set while ssp through
		// param4 stay null.
		try {
			width = json.getInt("width");
			height = json.getInt("height");
			url = json.getString("url");
			adId = json.getString("adId");
			resUrl = json.getString("resUrl");
			fileName = json.getString("fileName");
			ssp = json.getString("ssp");
			clickId = json.getString("clickId");
			targetId = json.getString("targetId");
			displayTrackerUrl = json.getString("displayTrackerUrl");
			clickTrackerUrl = json.getString("clickTrackerUrl");
			adPrice = json.getString("adPrice");
			responseType = json.getString("responseType");
			param1 = json.getString("param1");
			param2 = json.getString("param2");
			param3 = json.getString("param3");
			param4 = json.getString("param4");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getUrl() {
		return url;
	}

	public String getAdId() {
		return adId;
	}

	public String getResUrl() {
		return resUrl;
	}

	public String getFileName() {
		return fileName;
	}

	public String getSsp() {
		return ssp;
	}

	public String getClickId() {
		return clickId;
	}

	public String getTargetId() {
		return targetId;
	}

	public String getDisplayTrackerUrl() {
		return displayTrackerUrl;
	}

	public String getClickTrackerUrl() {
		return clickTrackerUrl;
	}

	public String getAdPrice() {
		return adPrice;
	}

	public String getResponseType() {
		return responseType;
	}

	public String getParam1() {
		return param1;
	}

	public String getParam2() {
		return param2;
	}

	public String getParam3() {
		return param3;
	}

	public String getParam4() {
		return param4;
	}

	/**
	 * 从assets装载图片    
	 * @param fileName 不带.png后缀的文件名
	 * @param ctx
	 * @return Drawable    失败时为null
	 */
	public static Drawable loadDrawable(String fileName, Context ctx) {
		Bitmap bitmap = null;
		Drawable res = null;
		try {
			// The suffix is added here, so "close" opens assets/close.png.
			InputStream stream = ctx.getAssets().open(fileName + ".png");
			bitmap = BitmapFactory.decodeStream(stream);
			stream.close();
			byte[] chunk = bitmap.getNinePatchChunk();
			// When the decoded bitmap carries a valid nine-patch chunk it becomes a stretchable
			// NinePatchDrawable with zero padding; otherwise it becomes a plain BitmapDrawable.
			if (NinePatch.isNinePatchChunk(chunk)) {
				res = new NinePatchDrawable(ctx.getResources(), bitmap, chunk, new Rect(), null);
			} else {
				res = new BitmapDrawable(ctx.getResources(), bitmap);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * 创建dialog    
	 * @param activity
	 * @return Dialog
	 */
	public static Dialog createDialog(Activity activity) {
		Dialog dialog = null;
		// The FLAG_FULLSCREEN bit on the host window decides the theme, so a fullscreen game keeps
		// its status bar hidden while the dialog is shown.
		boolean fullScreen = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
		if (fullScreen) {
			dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		} else {
			dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		}
		// A touch outside the dialog does not close it.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
	
	/**
	 * 获得当前设备方向    
	 * @param context
	 * @return int    0为横向，1为纵向
	 */
	public static int getScreenOrientation(Context context) {
		boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Anything other than landscape, including square or undefined, counts as portrait and
		// returns 1.
		return isLandscape ? 0 : 1;
	}
	
	/**
	 * 宽高适配，保持宽高比缩放到最大宽高以内    
	 * @param width
	 * @param height
	 * @param maxWidth
	 * @param maxHeight
	 * @return Size    重新计算的宽高
	 */
	public static Size scaleToFit(int width, int height, int maxWidth, int maxHeight) {
		// Sizes that already fit are returned unchanged, so this never scales up.
		if (width <= maxWidth && height <= maxHeight) {
			return new Size(width, height);
		}
		// Aspect ratio first tries full height. For 800x400 into 600x600, rate 2.0 gives newWidth
		// 1200, which is too wide, so the result is 600x300. For 400x800, rate 0.5 gives 300x600.
		// The casts truncate.
		float rate = (float) width / height;
		int newWidth = (int) (maxHeight * rate);
		if (newWidth > maxWidth) {
			int newHeight = (int) (maxWidth / rate);
			return new Size(maxWidth, newHeight);
		}
		return new Size(newWidth, maxHeight);
	}
	
	/**
	 * 判断是否为平板（8英寸及以上）    
	 * @param widthPixels
	 * @param heightPixels
	 * @param density
	 * @return int    1为平板，0为非平板
	 */
	public static int isTabletSize(int widthPixels, int heightPixels, float density) {
		// Truncation means 7.9 inches counts as 7 and returns 0. For 1200x1920 at density 1.5, the
		// diagonal is about 2264 px, which is about 9.43 inches, so the result is 1.
		int inches = (int) getScreenInches(widthPixels, heightPixels, density);
		return inches >= 8 ? 1 : 0;
	}
	
	/**
	 * 注入javascript    
	 * @param webView
	 * @param param    
	 */
	@SuppressLint("NewApi")
	public static void executeJavascript(final WebView webView, final String param) {
		// evaluateJavascript needs API 19 and takes a bare script; below that, loadUrl runs the
		// string only as a URL, so a script works there only when written as a javascript: URL.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){ //判断系统是否大于等于4.4  
			webView.evaluateJavascript(param, null);  
        } else{  
        	webView.loadUrl(param);  
        }  
	}

	/**
	 * 创建背景透明的WebView    
	 * @param activity
	 * @return WebView
	 */
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	public static WebView createWebView(Activity activity) {
		WebView webView = new WebView(activity);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);// 不使用缓存
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setUseWideViewPort(false);
		webView.setHorizontalScrollbarOverlay(false);
		webView.setHorizontalScrollBarEnabled(false);
		// The transparent background lets whatever lies behind the WebView show through the
		// transparent parts of the page.
		webView.setBackgroundColor(Color.TRANSPARENT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { 
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
		return webView;
	}
	
	/**
	 * 转化dp为px    
	 * @param context
	 * @param dpValue
	 * @return int
	 */
	public static int dpToPx(Context context, int dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds positive values to the nearest pixel: 15dp at
		// density 1.5 gives 22.5 + 0.5, so 23.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Reports event type "2", then asks the DownloadManager to fetch the APK into directory as
	 * packageName_versionCode.apk, and stores the returned download ID with all ad metadata so
	 * onDownloadComplete can find it.
	 */
	private static void startApkDownload(Activity activity,
			String showedName, String downloadUrl, final File directory,
			String packageName, String versionCode, String adID, String adType, String ssp,
			String clickID, String targetID, String displayTrackerUrl,
			String clickTrackerUrl, String adPrice, String param1,
			String param2, String param3, String param4) {
		// The report is sent before the directory checks below, so it goes out even when the
		// download is later abandoned.
		AdUtils.reportAdEvent(activity, new AdEvent(adID, GalrovelAD.appKey, getPlmn(activity), 
							  GalrovelAD.appChannel, getUuidOrEmpty(activity), adType, "2", 
							  ssp, "android1.0.2", android.os.Build.VERSION.RELEASE, 
							  clickID, targetID, displayTrackerUrl, clickTrackerUrl, adPrice, packageName, versionCode, 
							  param3, param4));
		Toast.makeText(activity, "开始进行下载：" + showedName, Toast.LENGTH_SHORT).show();
		DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);   
		Uri uri = Uri.parse(downloadUrl);  
		DownloadManager.Request request = new DownloadManager.Request(uri);  
		request.setDescription(showedName + "下载中...").setTitle(showedName);
		
		// For example, packageName "com.example.game" and versionCode "12" give
		// com.example.game_12.apk.
		File apkFile = new File(directory, packageName + "_" + versionCode + ".apk");
		// A package name containing ".." or separators could resolve outside the apk directory;
		// such names are refused.
		if(!isInsideDirectory(directory, apkFile)){
			Toast.makeText(activity, "下载[" + showedName + "]失败", Toast.LENGTH_SHORT).show();
			return;
		}
		// mkdirs creates any missing parents, so this fails only when the directory is absent and
		// cannot be made.
		if(directory.exists() || directory.mkdirs()){
			request.setDestinationUri(Uri.fromFile(apkFile));  
		} else {
			Toast.makeText(activity, "创建目录失败，下载失败...", Toast.LENGTH_SHORT).show();
			return;
		}
												
		long downloadID = downloadManager.enqueue(request);
		
		// downloadApk passes packageName and versionCode as param1 and param2, so those are the
		// values onDownloadComplete later reads back to rebuild the file name.
		DatabaseHelper.insertDownloading(activity, adID, String.valueOf(downloadID), downloadUrl, showedName, 
				 GalrovelAD.appKey,
				 getPlmn(activity), 
				 GalrovelAD.appChannel, 
				 getUuidOrEmpty(activity), 
				 adType, 
				 "android1.0.2", 
				 ssp, 
				 clickID, 
				 targetID,
				 displayTrackerUrl, 
				 clickTrackerUrl, 
				 adPrice, 
				 param1, 
				 param2, 
				 param3, 
				 param4);
	}
	
	@SuppressWarnings("deprecation")
	public static void downloadApk(final Activity activity, String downloadUrl, String adID, final String showedName, String adType,
			String ssp, String clickID, String targetID, String displayTrackerUrl,
			String clickTrackerUrl, String adPrice, String param1,
			String param2, String param3, String param4) {

		// 转化包名空格
		String packageName = param1.trim();
		
		// 已经安装当前应用，不需要下载
		int versionCode = AdUtils.getAppVersionCode(activity, packageName);
		// getAppVersionCode gives -1 when the package is absent. With empty param2 the target
		// becomes "99999999", so an installed version code of 5 does not reach it and the download
		// goes ahead.
		String convertVersionCode = param2.isEmpty() ? "99999999" : param2;
		// A non-numeric param2 throws NumberFormatException out of this method. With installed 12
		// and param2 "12" the download stops; with "13" it continues.
		if(versionCode >= Integer.parseInt(convertVersionCode)){
			Toast.makeText(activity, "您已经安装[" + showedName + "]的最新版本，不进行下载...", Toast.LENGTH_SHORT).show();
			return;
		}

		// 判断是否SDCard是否存在
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			// Only the MEDIA_MOUNTED state lets the external apk directory be written.
			Toast.makeText(activity, "没有可用sd卡，下载失败...", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// 判断是否已经下载或者正在下载当前记录
		while(DatabaseHelper.isDownloadExists(activity, downloadUrl)){
			// Each pass checks the first stored record with this URL against the DownloadManager.
			// A gone or failed download has its record deleted and the loop checks again, so stale
			// duplicates are cleared one by one until a live record stops the method or none
			// remain.
			List<Map<String, String>> downloadedList = DatabaseHelper.getDownloading(activity);
			String downloadID = null;
			String id = null;
			for(Map<String, String> map : downloadedList){
				if(downloadUrl.equals(map.get("downloadUrl"))){
					downloadID = map.get("downloadID");
					id = map.get("id");
					break;
				}
			}
			
			// 测试DownloadManager中实际下载情况，下载不存在或失败时删除记录后重新判断
			boolean toInsert = false;
			// A record with a null or empty download ID leaves toInsert false, so it is treated as
			// still in progress and the method returns.
			if(downloadID != null && !"".equals(downloadID)){
				DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(Long.parseLong(downloadID));
				Cursor cursor = downloadManager.query(query);
				// An empty cursor means the DownloadManager no longer knows this ID, so the record
				// counts as stale.
				if(cursor.moveToFirst()){
					int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
					switch (status) {
					case DownloadManager.STATUS_RUNNING:
					case DownloadManager.STATUS_PAUSED:
					case DownloadManager.STATUS_PENDING:
					// SUCCESSFUL is grouped with the running states, so a finished download whose
					// record is still stored blocks a new one.
					case DownloadManager.STATUS_SUCCESSFUL:
						toInsert = false; 
						break;
					case DownloadManager.STATUS_FAILED:
						toInsert = true; 
						break;
					}
				} else {
					toInsert = true;
				}
				cursor.close();
			}
			if(toInsert){
				DatabaseHelper.deleteDownloading(activity, id);
				continue;
			} else {
				Toast.makeText(activity, showedName + "正在下载中，请稍候...", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		
		// This path literal is repeated in onDownloadComplete; both must produce the same file
		// location.
		final File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.galrovel/galrovelAD/apk/");
		// The name uses convertVersionCode, so an empty param2 gives a file ending in
		// _99999999.apk, and startApkDownload writes the same name.
		File destFile = new File(directory, packageName + "_" + convertVersionCode + ".apk");
		if(!isInsideDirectory(directory, destFile)){
			Toast.makeText(activity, "下载[" + showedName + "]失败", Toast.LENGTH_SHORT).show();
			return;
		}
		if(destFile.exists()){
			// 已下载的APK无效
			PackageInfo info = AdUtils.getApkPackageInfo(activity, destFile.getAbsolutePath());
			// getApkPackageInfo returns null for a file that does not parse as an APK. Such a file
			// is deleted and fetched again; if it cannot be deleted, the download is abandoned.
			if(info == null){
				if(destFile.delete()){
					AdUtils.startApkDownload(activity, showedName, downloadUrl, directory, packageName, convertVersionCode, adID, 
							adType, ssp, clickID, targetID, displayTrackerUrl, clickTrackerUrl, 
							adPrice, packageName, convertVersionCode, param3, param4);
				} else {
					Toast.makeText(activity, "下载[" + showedName + "]失败", Toast.LENGTH_SHORT).show();
				}
			} else {
				// 插入数据库
				String downloadID = String.valueOf(System.currentTimeMillis());
				DatabaseHelper.insertDownloading(activity,
								 adID, 
								 downloadID, 
								 downloadUrl, 
								 showedName, 
								 GalrovelAD.appKey,
								 getPlmn(activity), 
								 GalrovelAD.appChannel, 
								 getUuidOrEmpty(activity), 
								 adType, 
								 "android1.0.2", 
								 ssp, 
								 clickID, 
								 targetID,
								 displayTrackerUrl, 
								 clickTrackerUrl, 
								 adPrice, 
								 packageName, 
								 convertVersionCode, 
								 param3, 
								 param4);
				
				// With fromBroadcast false the event report is skipped, but the record still moves
				// to waiting-install and the installer opens at once.
				onDownloadComplete(activity, downloadID, destFile.getAbsolutePath(), false);
			}
		} else {
			startApkDownload(activity, showedName, downloadUrl, directory, packageName, convertVersionCode, adID, adType, 
					ssp, clickID, targetID, displayTrackerUrl, clickTrackerUrl, adPrice, 
					packageName, convertVersionCode, param3, param4);
		}
	}

	/**
	 * Each failed check returns silently and leaves the downloading record in place. Past the
	 * checks, the record is deleted, event "4" is reported only when fromBroadcast is true, a
	 * waiting-install record is added, and the installer is opened for filePath.
	 */
	public static void onDownloadComplete(Context context, String downloadID, String filePath, boolean fromBroadcast){
		List<Map<String, String>> downloadedList = DatabaseHelper.getDownloadingByDownloadId(context, downloadID);
		// An ID with no stored record, such as a download not started by this code, ends here.
		if(downloadedList.size() == 0){
			return;
		}
		Map<String, String> currentMap = null;
		// The first record whose downloadID equals the argument is used.
		for(int i = 0 ; i<downloadedList.size() ; i++){
			Map<String, String> map = downloadedList.get(i);
			if(map.get("downloadID").equals(downloadID)){
				currentMap = map;
				break;
			}
		}
		if(currentMap == null){
			return;
		}
		// The expected file is rebuilt from the stored param1 and param2; if it is missing or does
		// not parse, the record is kept for a later call.
		String packageName = currentMap.get("param1");
		String versionCode = currentMap.get("param2");
		
		final File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.galrovel/galrovelAD/apk/");
		File destFile = new File(directory, packageName + "_" + versionCode + ".apk");
		if(!isInsideDirectory(directory, destFile) || !destFile.exists()){
			return;
		}
		PackageInfo info = AdUtils.getApkPackageInfo(context, destFile.getAbsolutePath());
		if(info == null){
			return;
		}
		
		
		// 获取成功，删除数据库中的下载记录
		DatabaseHelper.deleteDownloading(context, currentMap.get("id"));
		
		// 上报
		if(fromBroadcast){
			AdUtils.reportAdEvent(context, new AdEvent(
					currentMap.get("adID"), currentMap.get("appKey"),
					currentMap.get("plmn"), currentMap.get("appChannel"),
					currentMap.get("uuid"), currentMap.get("adType"),
					"4", currentMap.get("ssp"),
					currentMap.get("sdkVersion"), android.os.Build.VERSION.RELEASE,
					currentMap.get("clickId"), currentMap.get("targetId"),
					currentMap.get("displayTrackerUrl"), currentMap.get("clickTrackerUrl"),
					currentMap.get("adPrice"), currentMap.get("param1"),
					currentMap.get("param2"), currentMap.get("param3"), currentMap.get("param4")
					));
		}
		
		// 插入新添加已下载数据
		File currentFile = new File(filePath);
		// filePath is checked on its own because it is the file actually installed; destFile only
		// gates whether the record is consumed.
		PackageInfo currentInfo = AdUtils.getApkPackageInfo(context, filePath);
		if(!currentFile.exists() || currentInfo == null){
			return;
		}
		
		// The package name stored here comes from the parsed APK, not from the ad's param1.
		DatabaseHelper.insertWaitingInstall(context, currentMap.get("adID"), currentMap.get("downloadID"), currentMap.get("downloadUrl"), 
				currentMap.get("showedFileName"), filePath, 
				currentInfo.packageName, currentMap.get("appKey"), 
				currentMap.get("plmn"), currentMap.get("appChannel"), 
				currentMap.get("uuid"), currentMap.get("adType"), 
				currentMap.get("sdkVersion"), currentMap.get("ssp"), 
				currentMap.get("clickId"), currentMap.get("targetId"), 
				currentMap.get("displayTrackerUrl"), currentMap.get("clickTrackerUrl"), 
				currentMap.get("adPrice"), currentMap.get("param1"), 
				currentMap.get("param2"), currentMap.get("param3"), currentMap.get("param4"));
		
		// 安装应用
		Uri uri = Uri.fromFile(new File(filePath));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// FLAG_ACTIVITY_NEW_TASK is needed because the context here may not be an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
		// When no activity handles the archive MIME type, the installer is not opened, but the
		// records have already been updated.
		boolean valid = activities.size() > 0;
		if(valid){
			context.startActivity(intent);
		}
	}
	
	private static PackageInfo getApkPackageInfo(Context context, String file){
		PackageManager packageManager = context.getPackageManager();
		// Returns null when the file cannot be parsed as an APK, which every caller treats as
		// invalid.
		PackageInfo info = packageManager.getPackageArchiveInfo(file,
				PackageManager.GET_ACTIVITIES);
		return info;
	}

	private static boolean isInsideDirectory(File directory, File file) {
		try {
			String base = directory.getCanonicalPath();
			String path = file.getCanonicalPath();
			// Canonical paths resolve ".." and symlinks, and the trailing separator stops sibling
			// prefixes from passing: /sdcard/apk2/x.apk does not start with /sdcard/apk/. An
			// IOException counts as outside.
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 通过ADEventReport服务上报广告事件
	 * 
	 * @param context
	 * @param adEvent
	 */
	public static void reportAdEvent(Context context, AdEvent adEvent) {
		Intent intent = new Intent(context, ADEventReport.class);
		// putExtra accepts the event only as a Serializable or Parcelable, and the ADEventReport
		// service receives it under the key "adEvent".
		intent.putExtra("adEvent", adEvent);
		context.startService(intent);
	}
	
	/**
	 * 获取jsonobject    
	 * @param json
	 * @param flag
	 * @return JSONObject    失败时为null
	 */
	public static JSONObject getJsonObject(JSONObject json, String flag) {
		JSONObject msg = null;
		try {
			// Returns null when the key is missing or its value is not an object.
			msg = json.getJSONObject(flag);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return msg;
	}
	
	/**
	 * 获取jsonstring    
	 * @param json
	 * @param flag
	 * @return String    失败时为"null"
	 */
	public static String getJsonString(JSONObject json, String flag) {
		// On failure this returns the text "null", which isNullOrEmpty treats as empty.
		String str = "null";
		try {
			str = json.getString(flag);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return str;
	}
	
	public static JSONObject toJsonObject(String str) {
		JSONObject json = null;
		try {
			json = new JSONObject(str);
		} catch (JSONException e1) {
			e1.printStackTrace();
			try {
				// Malformed input yields a fallback object with an empty data array and msg.code
				// -111, so callers can read it like an error response instead of handling null.
				json = new JSONObject("{data:[],msg:{code:-111,text:\"build json error\"}}");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;
	}
	
	/**
	 * 获取版本名称    
	 * @param context
	 * @return String
	 */
	public static String getAppVersionName(Context context) {
		String versionName = null;
		PackageManager pm = context.getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(context.getPackageName(), 0);
			// Stays null if the app's own package cannot be found.
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	public static int getAppVersionCode(Context context, String packageName) {
		// A package that is not installed gives -1, which is below any real version code, so
		// downloadApk always proceeds for it.
		int versionCode = -1;
		PackageManager pm = context.getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(packageName, 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	/**
	 * 获取本地PLMN    
	 * @param context
	 * @return String
	 */
	public static String getPlmn(Context context) {
		TelephonyManager telMngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String plmn = telMngr.getSimOperator();
		// A null operator string is turned into "", so callers always get a string.
		plmn = plmn != null ? plmn : "";
		return plmn;
	}
	
	/**
	 * 获取屏幕尺寸（英寸）    
	 * @param widthPixels
	 * @param heightPixels
	 * @param density
	 * @return double
	 */
	public static double getScreenInches(int widthPixels, int heightPixels, float density) {
		double widthDpi = Math.pow(widthPixels, 2);
		double heightDpi = Math.pow(heightPixels, 2);
		// Despite the names, these are squared pixel counts; density times 160 gives dots per
		// inch, so the diagonal in pixels divided by that gives inches.
		double inches = Math.sqrt(widthDpi + heightDpi) / (density * 160);
		return inches;
	}
	
	public static int getNetworkEnv(Context context) {
		// 返回0 = unknown/2G
		// 返回1 = 3G
		// 返回2 = 4G
		// 返回3 = Wifi环境
		int netEnv = 0;
		// Wi-Fi wins over cellular; without Wi-Fi, the network type is read only when the SIM is
		// ready, and otherwise networkClass stays 0.
		boolean isWIFI = HttpRequestTask.isWifiConnected(context);
		if(isWIFI) {
			netEnv = 3;
		} else {
			int networkClass = 0;
			boolean isMobile = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimState() ==  TelephonyManager.SIM_STATE_READY;
			if (isMobile) {  
				int networkType = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType();//获取SIM网络类型
				System.err.println(networkType);
				switch (networkType) {
			     case TelephonyManager.NETWORK_TYPE_GPRS:  
			     case TelephonyManager.NETWORK_TYPE_EDGE:  
			     case TelephonyManager.NETWORK_TYPE_CDMA:  
			     case TelephonyManager.NETWORK_TYPE_1xRTT:  
			     case TelephonyManager.NETWORK_TYPE_IDEN:
			    	 // These older cellular types map to class 2, which the mapping below turns
			    	 // into 0.
			    	 networkClass = 2;
	                break;  
	            case TelephonyManager.NETWORK_TYPE_EVDO_0:  
	            case TelephonyManager.NETWORK_TYPE_EVDO_A:  
	            case TelephonyManager.NETWORK_TYPE_UMTS:  
	            case TelephonyManager.NETWORK_TYPE_EVDO_B:  
	            case TelephonyManager.NETWORK_TYPE_HSDPA:  
	            case TelephonyManager.NETWORK_TYPE_HSPA:  
	            case TelephonyManager.NETWORK_TYPE_HSUPA:  
	            case TelephonyManager.NETWORK_TYPE_EHRPD:  
	            case TelephonyManager.NETWORK_TYPE_HSPAP:
	            	networkClass = 3;
	                break;  
	            case TelephonyManager.NETWORK_TYPE_LTE:
	            	networkClass = 4;
	                break; 
	            default:
	            	networkClass = 0;
	            	break;
				}
			}
			
			// 网络类型到返回值的映射
			// null/''----> 0
			// 2----|-----> 0
			// 3----|-----> 1
			// 4----|-----> 2
			
			switch (networkClass) {
			// The mapping runs in two steps: LTE gives class 4, then 2; HSPA gives 3, then 1; no
			// SIM gives 0, then 0.
			case 0:
			case 2:
				netEnv = 0;
				break;
			case 3:
				netEnv = 1;
				break;
			case 4:
				netEnv = 2;
				break;
			}
			
		}
		return netEnv;
	}
	
	@SuppressLint("DefaultLocale")
	public static boolean isNullOrEmpty(String value) {
		// Trimming and lower-casing apply only to the "null" test, so "  NULL " counts as empty
		// while "   " does not.
		return value == null || value.equals("") || value.trim().toLowerCase().equals("null");
	}

	public static boolean hasUuid(Context context) {
		// getPreference returns "null" for a missing key, and those four characters fail the
		// 32-character check.
		String uuid = getUuid(context);
		return isValidUuid(uuid);
	}

	private static String getUuid(Context context) {
		String uuid = getPreference(context, "galrovel_ad",
				"uuid");
		return uuid;
	}
	
	private static boolean isValidUuid(String uuid){
		// Exactly 32 characters after trimming are required, so a 36-character dashed form is
		// rejected.
		return uuid != null && uuid.trim().length() == 32;
	}

	public static String getUuidOrEmpty(Context context) {
		String uuid = "";
		// Returns the stored value, or "" when it is absent or not 32 characters.
		if (hasUuid(context)) {
			uuid = getUuid(context);
			if (!isValidUuid(uuid)) {
				uuid = "";
			}
		}
		return uuid;
	}

	public static void saveUuid(Context context, final String pUuid) {
		// The value is stored without checks; one that is not 32 characters long will later be
		// read as absent.
		putPreference(context, "galrovel_ad", "uuid",
				pUuid);
	}

	public static void putPreference(final Context context,
			final String preferenceName, final String key, final String value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				preferenceName, Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		// commit writes to disk synchronously before returning, so a read right after sees the new
		// value.
		editor.commit();
	}

	public static String getPreference(final Context context,
			final String preferenceName, final String key) {
		final SharedPreferences sharedPreferences = context
				.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		// A missing key yields the text "null" rather than Java null, matching isNullOrEmpty and
		// isValidUuid.
		String value = sharedPreferences.getString(key, "null");
		return value;
	}

}
