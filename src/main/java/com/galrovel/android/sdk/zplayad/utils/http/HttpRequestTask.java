/*
 * Sends one request to a server and hands the JSON reply to a callback. Callers build the task
 * with a URL and a Context, chain addParam calls to collect key=value pairs, then call
 * execute(callBack), which runs doInBackground on a shared pool of 20 threads. In the background,
 * the pairs are triple-DES encrypted, Base64 encoded and posted as the single form field m. The
 * response body comes back as a string, or null on failure. onPostExecute then runs on the main
 * thread and turns null or unparseable replies into error messages before calling the callback.
 */
package com.galrovel.android.sdk.zplayad.utils.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.Key;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class HttpRequestTask extends AsyncTask<Object, Object, Object> {
	private static final char[] BASE64_CHARS = { 'A', 'B', 'C', 'D', 'E', 'F',
			'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
			'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f',
			'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's',
			't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', '+', '/' };

	private Context context;
	private String url;
	/**
	 * Holds the joined parameters. It stays null until the first addParam, and request() uses that
	 * to decide whether to send a body.
	 */
	private StringBuffer params;
	/**
	 * Shared by all tasks, so at most 20 requests run at once and the rest wait in the queue.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(20);
	private HttpCallBack callBack;

	@Override
	protected final Object doInBackground(Object... params) {
		return request();
	}

	@Override
	protected final void onPostExecute(Object result) {
		String jsonStr = (String) result;
		super.onPostExecute(jsonStr);
		// A null result means either no network or an I/O failure in request(); both report the
		// no-network message with an empty body.
		if (jsonStr == null) {
			if (callBack != null) {
				callBack.onCallBack("", "无网络");
			}
		} else {
			// The reply must be a JSON object with a string message field; otherwise the catch
			// reports a server error with an empty body.
			try {
				String msg = new JSONObject(jsonStr).getString("message");
				if (callBack != null) {
					callBack.onCallBack(jsonStr, msg);
				}
			} catch (JSONException e) {
				if (callBack != null) {
					callBack.onCallBack("", "服务器错误");
				}
				e.printStackTrace();
			}
		}
	}

	public HttpRequestTask(String url, Context context) {
		this.url = url;
		this.context = context;
	}

	/**
	 * Values are appended without URL encoding. For example, addParam("a","1").addParam("b",2)
	 * gives a=1&b=2. Only the encrypted form is URL-encoded later.
	 */
	public final HttpRequestTask addParam(String key, String value) {
		if (params == null) {
			params = new StringBuffer();
			params.append(key);
			params.append("=");
			params.append(value);
		} else {
			params.append("&");
			params.append(key);
			params.append("=");
			params.append(value);
		}
		return this;
	}

	public final HttpRequestTask addParam(String key, int value) {
		return addParam(key, String.valueOf(value));
	}
	 public final void execute(HttpCallBack callBack)
	{
	    this.callBack = callBack;
	    // An AsyncTask instance can run only once, so each request needs a new HttpRequestTask.
	    executeOnExecutor(executor, new String[0]);
	}

	private String request() {
		String result = null;
		// Without Wi-Fi or mobile connectivity, no connection is attempted and onPostExecute
		// receives null.
		if(!isNetworkAvailable(context)){
			return result;
		}
		
		InputStreamReader reader = null;
		try {
			URL u = new URL(url);
			URLConnection conn = u.openConnection();
			// For an http URL, writing the body through getOutputStream sends the request as a
			// POST.
			conn.setDoOutput(true);
			conn.setDoInput(true);
			// Connect and read each time out after 5 seconds; a timeout throws an IOException and
			// leaves result null.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			if (params != null) {
				String encryptedParams = encrypt(params.toString());
				String content = "m="
						+ URLEncoder.encode(encryptedParams, "UTF-8");
				byte[] contentBytes = content.getBytes("UTF-8");
				OutputStream output = conn.getOutputStream();
				output.write(contentBytes);
				output.close();
			}

			InputStream is = conn.getInputStream();
			reader = new InputStreamReader(is, "UTF-8");
			StringBuffer buffer = new StringBuffer();
			char[] chars = new char[1024];
			int len;
			// Reads to the end of the stream in 1024-char chunks, decoding the body as UTF-8.
			while ((len = reader.read(chars)) != -1) {
				buffer.append(chars, 0, len);
			}
			result = buffer.toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return result;
	}
	
	public static boolean isNetworkAvailable(Context context) {
		return isWifiConnected(context) || isMobileConnected(context);
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = manager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiInfo != null && wifiInfo.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * The catch turns a missing mobile NetworkInfo into false instead of an exception.
	 */
	private static boolean isMobileConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobileInfo = manager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		try {
			if (mobileInfo.isConnected()) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	@SuppressLint("TrulyRandom")
	private static String encrypt(String value) {
		String result = null;
		try {
			String key = "YOUR_DESEDE_KEY_PLACEHOLDER_32CH";
			String iv = "76540123";

			// DESedeKeySpec uses the first 24 bytes of the key, taken in the platform default
			// charset.
			DESedeKeySpec dks = new DESedeKeySpec(key.getBytes());
			SecretKeyFactory keyFactory = SecretKeyFactory
					.getInstance("desede");
			Key deskey = keyFactory.generateSecret(dks);
			Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
			// CBC mode needs an 8-byte IV, which is the triple-DES block size.
			IvParameterSpec ips = new IvParameterSpec(iv.getBytes());
			cipher.init(Cipher.ENCRYPT_MODE, deskey, ips);
			byte[] bs = cipher.doFinal(value.getBytes("UTF-8"));
			// Any exception in this block makes encrypt return null.
			result = encodeBase64(bs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Standard padded Base64, where every 3 bytes become 4 characters. For example, bytes 0x4D
	 * 0x61 0x6E give d=0x4D616E, indices 19, 22, 5 and 46, which is "TWFu". Empty input skips the
	 * loop and both tails and returns an empty string.
	 */
	private static String encodeBase64(byte[] data) {
		int len = data.length;
		StringBuffer buf = new StringBuffer(data.length * 3 / 2);
		int end = len - 3;
		int i = 0;
		int n = 0;
		while (i <= end) {
			int d = ((data[i] & 0x0ff) << 16)
					| ((data[(i + 1)] & 0x0ff) << 8)
					| (data[(i + 2)] & 0x0ff);
			buf.append(BASE64_CHARS[((d >> 18) & 0x3f)]);
			buf.append(BASE64_CHARS[((d >> 12) & 0x3f)]);
			buf.append(BASE64_CHARS[((d >> 6) & 0x3f)]);
			buf.append(BASE64_CHARS[(d & 0x3f)]);
			i += 3;

			// a space is inserted after every 15 encoded groups
			if (n++ >= 14) {
				// n is compared before it is incremented, so spaces fall after groups 15, 30, 45
				// and so on.
				n = 0;
				buf.append(" ");
			}
		}
		// Two leftover bytes give three characters plus one '='. With 5 bytes, for instance, the
		// loop stops at i=3 and this branch encodes bytes 3 and 4.
		if (i == len - 2) {
			int d = ((data[i] & 0x0ff) << 16)
					| ((data[(i + 1)] & 0x0ff) << 8);
			buf.append(BASE64_CHARS[((d >> 18) & 0x3f)]);
			buf.append(BASE64_CHARS[((d >> 12) & 0x3f)]);
			buf.append(BASE64_CHARS[((d >> 6) & 0x3f)]);
			buf.append("=");
		} else if (i == len - 1) {
			// One leftover byte gives two characters plus "==".
			int d = (data[i] & 0x0ff) << 16;
			buf.append(BASE64_CHARS[((d >> 18) & 0x3f)]);
			buf.append(BASE64_CHARS[((d >> 12) & 0x3f)]);
			buf.append("==");
		}
		return buf.toString();
	}
}
