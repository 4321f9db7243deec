/*
 * Turns SendTask's result messages into listener calls on the thread this handler is bound to:
 * what 1 calls onFinish(true) and what 2 calls onFinish(false). The listener is read when the
 * message arrives, so a listener cleared by release gets nothing.
 */
package com.lenovo.gamecenterAnalyticsTracker;

import android.os.Handler;
import android.os.Message;

final class MessageHandler extends Handler {
    private AnalyticsTracker owner;

    MessageHandler(AnalyticsTracker instance) {
        this.owner = instance;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                if (this.owner.listener != null) {
                    this.owner.listener.onFinish(true);
                    return;
                }
                return;
            case 2:
                if (this.owner.listener != null) {
                    this.owner.listener.onFinish(false);
                    return;
                }
                return;
            default:
                super.handleMessage(msg);
                return;
        }
    }
}
