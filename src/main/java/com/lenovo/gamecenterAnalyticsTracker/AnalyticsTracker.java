/*
 * Keeps one tracker per process that uploads analytics events on a background HandlerThread. send
 * posts a SendTask to the worker handler; the task builds the request with TrackerHelper, posts
 * it, and reports through handler, which MessageHandler turns into a call on listener. release
 * quits the worker looper and clears the singleton, so the next getInstance starts a new thread.
 */
package com.lenovo.gamecenterAnalyticsTracker;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

public final class AnalyticsTracker {
    static String TAG = "gmAnalyticsTracker";
    private static AnalyticsTracker instance;
    Context context;
    private boolean debugEnabled;
    Handler handler;
    private HandlerThread handlerThread;
    RequestListener listener;
    private volatile Looper looper;
    String url;
    private volatile Handler workerHandler;

    private AnalyticsTracker(Context context) {
        this.debugEnabled = Config.getBoolean("gamecenter.api.debug");
        // Built without a Looper argument, so it binds to the thread that calls getInstance, which
        // must have a Looper. Results are delivered on that thread.
        this.handler = new MessageHandler(this);
        this.context = context;
        this.handlerThread = new HandlerThread(TAG + "Thread");
        this.handlerThread.start();
        this.looper = this.handlerThread.getLooper();
        this.workerHandler = new Handler(this.looper);
        Log.i(TAG, " DEBUG is " + this.debugEnabled);
        this.url = TrackerHelper.getUploadUrl(this.debugEnabled);
    }

    public static AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsTracker(context);
        }
        return instance;
    }

    public final void release() {
        if (this.handlerThread != null && this.looper != null) {
            this.looper.quit();
        }
        instance = null;
        this.listener = null;
    }

    public final void send(String category, String action, EventParams params, RequestListener callback) {
        if (action != null && category.length() != 0 && action.length() != 0 && this.workerHandler != null) {
            // There is one shared listener, so a second send before the first finishes replaces
            // the callback that both results reach.
            this.listener = callback;
            this.workerHandler.post(new SendTask(this, category, action, params, true));
        }
    }
}
