package com.galrovel.android.sdk.zplayad.utils.http;

/**
 * HttpRequestTask 的结果回调：data 为服务器返回内容，extra 为返回的 message 或失败提示
 */
public interface HttpCallBack {
	void onCallBack(String data, String extra);
}
