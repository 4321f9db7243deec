/*
 * Receives whether an analytics send succeeded. EventTracker turns the result into a broadcast.
 */
package com.lenovo.gamecenterAnalyticsTracker;

public interface RequestListener {
    void onFinish(boolean success);
}
