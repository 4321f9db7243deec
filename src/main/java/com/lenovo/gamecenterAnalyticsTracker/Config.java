package com.lenovo.gamecenterAnalyticsTracker;

final class Config {

    /** The system property of that name as a boolean, false when unset. */
    static boolean getBoolean(String key) {
        return Boolean.getBoolean(key);
    }
}
