/*
 * Performs one event upload on the tracker's worker thread, with up to three attempts. run joins
 * the device parameters and the event parameters into a form body once. On each attempt it posts
 * that body if the network is up and judges the reply. When notifyResult is set, the loop ends
 * after the first attempt and the outcome goes to the owner's handler as message 1 or 2.
 */
package com.lenovo.gamecenterAnalyticsTracker;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SendTask implements Runnable {
    private String action;
    private String category;
    private boolean notifyResult;
    private AnalyticsTracker owner;
    private EventParams params;

    public SendTask(AnalyticsTracker instance, String category, String action, EventParams params, boolean callback) {
        this.owner = instance;
        this.category = category;
        this.action = action;
        if (params != null) {
            // Copied at construction so the caller can reuse or change its EventParams while this
            // task waits in the queue.
            this.params = params.copy();
        }
        this.notifyResult = callback;
        Log.i(AnalyticsTracker.TAG, " runnable" + this);
    }

    @Override
    public final void run() {
        boolean success = false;
        boolean finish = false;
        String request = TrackerHelper.buildParams(this.owner.context) + TrackerHelper.buildEventParams(this.category, this.action, this.params);
        int retry = 0;
        while (!finish) {
            retry++;
            if (retry > 3) {
                break;
            }
            String[] status = null;
            Log.i(AnalyticsTracker.TAG, " url=" + this.owner.url + " param=" + request + " retry=" + retry);
            if (TrackerHelper.isNetworkAvailable(this.owner.context)) {
                status = TrackerHelper.postData(this.owner.url, request);
            }
            // Success needs status 200, a body that parses as JSON, and a JSON object whose status
            // field is success. An object with any other status resets success to false.
            if (status != null && status[0].equals("200")) {
                boolean jsonOK = false;
                String res = status[1];
                try {
                    new JSONObject(res);
                    jsonOK = true;
                } catch (JSONException e) {
                }
                if (!jsonOK) {
                    try {
                        new JSONArray(res);
                        jsonOK = true;
                    } catch (JSONException e) {
                    }
                }
                if (jsonOK) {
                    // a valid JSON body that cannot be read as an object still counts as success
                    success = true;
                    try {
                        success = "success".equals(new JSONObject(status[1]).optString("status"));
                        if (success) {
                            finish = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (status != null && (status[0].equals("500") || status[0].equals("400"))) {
                // A 400 or 500 ends the retries. postData also reports 400 when the connection
                // throws, so an I/O failure is not retried.
                finish = true;
            }
            if (this.notifyResult) {
                finish = true;
            }
            if (!finish) {
                try {
                    // Without notifyResult, an unfinished attempt waits 1200 ms. After the third
                    // attempt the loop exits at retry 4 without reporting.
                    Thread.sleep(1200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if (this.notifyResult) {
                this.owner.handler.sendEmptyMessage(success ? 1 : 2);
            }
        }
    }
}
