/*
 * Supplies what SendTask needs for an upload: the form body, the endpoint, the network check and
 * the HTTP POST itself. buildParams gathers device and app fields, and buildEventParams adds the
 * event fields; because the second string starts with &, the two join into one body. postData
 * sends that body and returns the status code, plus the response text on 200 only. Every field is
 * appended as it is, without URL encoding.
 */
package com.lenovo.gamecenterAnalyticsTracker;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.galrovel.android.sdk.zplayad.utils.support.AdUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class TrackerHelper {
    private static String SDK_VERSION = "1.0";

    /**
     * Returns 0 when context is null or the package is not installed.
     */
    private static int getVersionCode(Context context, String packageName) {
        int versionCode = 0;
        if (context != null) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
                if (info != null) {
                    versionCode = info.versionCode;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return versionCode;
    }

    /**
     * The result starts with sdkVersion=1.0 and has no leading &. Values such as the MAC or device
     * id may be null, and StringBuilder appends a null as the text null.
     */
    public static String buildParams(Context context) {
        StringBuilder builder = new StringBuilder();
        builder.append("sdkVersion=");
        builder.append(SDK_VERSION);
        builder.append("&deviceMac=");
        builder.append(getMacAddress(context));
        builder.append("&deviceId=");
        builder.append(getDeviceId(context));
        builder.append("&osVersion=");
        builder.append(Build.VERSION.RELEASE);
        builder.append("&deviceModel=");
        builder.append(Build.MODEL);
        builder.append("&manufacturer=");
        builder.append(Build.MANUFACTURER);
        builder.append("&requestId=");
        // System.nanoTime counts from an arbitrary origin, not the wall clock, and gives a
        // different value for each request built.
        builder.append(String.valueOf(System.nanoTime()));
        String packageName = getAppPackageName(context);
        // The package, version code and app id fields appear only when the package name resolves.
        // The app id appears only when the metadata key is present.
        if (packageName != null) {
            builder.append("&apppackageName=");
            builder.append(packageName);
            builder.append("&appversionCode=");
            builder.append(String.valueOf(getVersionCode(context, packageName)));
            String appId = getMetaDataString(context, "lenovo.open.appid", packageName);
            if (appId != null) {
                builder.append("&openappId=");
                builder.append(appId);
            }
        }
        return builder.toString();
    }

    /**
     * Returns null when packageName is null, the package is not found, the app has no metadata, or
     * the key is absent.
     */
    private static String getMetaDataString(Context context, String key, String packageName) {
        String value = null;
        if (packageName != null) {
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                if (ai != null && ai.metaData != null) {
                    value = ai.metaData.getString(key);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.i(AnalyticsTracker.TAG, " getMetadata NameNotFoundException");
            }
        }
        return value;
    }

    /**
     * Walks the five slots with the zero-based getters and skips any slot that lacks a key or a
     * value. For example, setEntry(1, "level", "3") fills slot 0, which yields
     * &eventCategory=c&eventAction=a&level=3.
     */
    public static String buildEventParams(String category, String action, EventParams params) {
        StringBuilder builder = new StringBuilder();
        builder.append("&eventCategory=");
        builder.append(category);
        builder.append("&eventAction=");
        builder.append(action);
        if (params != null) {
            for (int i = 0; i < 5; i++) {
                String key = params.getKey(i);
                String value = params.getValue(i);
                if (key != null && value != null) {
                    builder.append("&" + key + "=");
                    builder.append(value);
                    // Logs the whole string built so far after each pair is added.
                    Log.i(AnalyticsTracker.TAG, " map value=" + builder.toString());
                }
            }
        }
        return builder.toString();
    }

    /**
     * debug true, as passed from the tracker's gamecenter.api.debug setting, picks the staging
     * endpoint over the production one.
     */
    public static String getUploadUrl(boolean debug) {
        return debug ? "http://staging-stats.example/business/data_commit!execute.action" : "http://stats.example/business/data_commit!execute.action";
    }

    /**
     * Returns a two-element array: the status code as text and the response body. result[0] starts
     * as 400, so a malformed URL or any IOException returns 400 with a null body. A reply other
     * than 200 returns its own code with a null body. Connect and read each time out after 7
     * seconds.
     */
    public static final String[] postData(String url, String params) {
        BufferedOutputStream output = null;
        BufferedReader reader = null;
        HttpURLConnection conn = null;
        byte[] paramData;
        String[] result = new String[2];
        result[0] = "400";
        try {
            // getBytes with no argument uses the platform default charset. The byte count, not the
            // string length, sets the fixed streaming length below, and the written body must
            // match it exactly.
            paramData = params.getBytes();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(7000);
            conn.setReadTimeout(7000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android " + " GameCenter_Tracker " + ") AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setFixedLengthStreamingMode(paramData.length);
            conn.connect();
            output = new BufferedOutputStream(conn.getOutputStream());
            output.write(paramData);
            output.flush();
            output.close();
            // getResponseCode completes the exchange, and only a 200 body is read.
            String responseCode = String.valueOf(conn.getResponseCode());
            result[0] = responseCode;
            if (responseCode.equals("200")) {
                StringBuilder content = new StringBuilder();
                // Lines are joined without separators, which keeps JSON intact but drops line
                // breaks.
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while (true) {
                    String line = reader.readLine();
                    if (line != null) {
                        content.append(line);
                    } else {
                        break;
                    }
                }
                result[1] = content.toString();
                reader.close();
            }
            Log.e(AnalyticsTracker.TAG, "getPostJson >>  result[0] : " + result[0]);
            Log.e(AnalyticsTracker.TAG, "getPostJson >>  result[1] : " + result[1]);
            // Each exit path disconnects and closes the streams itself. Errors from close are
            // swallowed, and the result is returned anyway.
            if (conn != null) {
                conn.disconnect();
            }
            try {
                if (output != null) {
                    output.close();
                }
                if (reader == null) {
                    return result;
                }
                reader.close();
                return result;
            } catch (Exception e) {
                return result;
            }
        } catch (MalformedURLException e2) {
            Log.e(AnalyticsTracker.TAG, "getPostJson >> can not send register: " + e2.getMessage());
            if (conn != null) {
                conn.disconnect();
            }
            try {
                if (output != null) {
                    output.close();
                }
                if (reader == null) {
                    return result;
                }
                reader.close();
                return result;
            } catch (Exception e3) {
                return result;
            }
        } catch (IOException e4) {
            Log.e(AnalyticsTracker.TAG, "getPostJson >> can not send register: " + e4.getMessage());
            if (conn != null) {
                conn.disconnect();
            }
            try {
                if (output != null) {
                    output.close();
                }
                if (reader == null) {
                    return result;
                }
                reader.close();
                return result;
            } catch (Exception e5) {
                return result;
            }
        } catch (Throwable th) {
            if (conn != null) {
                conn.disconnect();
            }
            try {
                if (output != null) {
                    output.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e6) {
            }
            // Any other throwable, such as a runtime exception, is rethrown after the same cleanup
            // and propagates out of SendTask.run.
            throw th;
        }
    }

    /**
     * Returns true only when an active network exists, reports connected and is in state
     * CONNECTED. A null context, a missing service or any exception gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity == null) {
                return false;
            }
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null && info.isConnected() && info.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns null only if the package lookup throws; the exception is printed, not rethrown.
     */
    private static String getAppPackageName(Context context) {
        String appPackageName = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null) {
                appPackageName = packageInfo.packageName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appPackageName;
    }

    /**
     * Returns the Wi-Fi MAC without colons, so 01:23:45:67:89:ab becomes 0123456789ab. Gives an
     * empty string when there is no connection info or the lookup throws.
     */
    private static String getMacAddress(Context context) {
        String macAddress = "";
        if (TextUtils.isEmpty(macAddress)) {
            try {
                WifiInfo wifi = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                if (wifi != null) {
                    macAddress = wifi.getMacAddress();
                } else {
                    macAddress = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
                macAddress = "";
            }
            if (!TextUtils.isEmpty(macAddress)) {
                macAddress = macAddress.replace(":", "");
            }
        }
        return macAddress;
    }

    /**
     * Tries three sources in order, moving on only while the id is still null or empty. First
     * TelephonyManager.getDeviceId, then a getDeviceIdGemini(1) call made by reflection, then
     * getDeviceId(1) on the object returned by MultiSIMUtils.getDefault. The result may still be
     * null.
     */
    private static String getDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = null;
        try {
            deviceId = tm.getDeviceId();
        } catch (SecurityException e) {
            // no phone-state permission, or a system that keeps the id from apps
        }
        if (deviceId == null || deviceId.length() == 0) {
            try {
                // Exceptions from the reflective call are swallowed, which leaves deviceId as it
                // was.
                deviceId = (String) AdUtils.invokeMethod(tm, "getDeviceIdGemini", new Class[]{Integer.TYPE}, new Object[]{Integer.valueOf(1)});
                Log.i(AnalyticsTracker.TAG, "==getDeviceIdGemini====" + deviceId);
            } catch (Exception e) {
            }
        }
        if (deviceId == null || deviceId.length() == 0) {
            try {
                // getDefault is called statically by class name. If it returns null, the third
                // source is skipped.
                Object multiSimUtils = AdUtils.invokeStaticMethod("android.provider.MultiSIMUtils", "getDefault", new Class[]{Context.class}, new Object[]{context});
                if (multiSimUtils != null) {
                    deviceId = (String) AdUtils.invokeMethod(multiSimUtils, "getDeviceId", new Class[]{Integer.TYPE}, new Object[]{Integer.valueOf(1)});
                    Log.i(AnalyticsTracker.TAG, "==MultiSIMUtils.getDeviceId====" + deviceId);
                }
            } catch (Exception e) {
            }
        }
        return deviceId;
    }
}
