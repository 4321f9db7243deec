/*
 * Holds up to five key/value pairs for an event; SendTask copies it so later changes to the
 * caller's object don't reach a queued upload. setEntry takes positions 1 to 5 and stores into
 * slot index-1, while getKey and getValue take slots 0 to 4 and return null outside that range. An
 * entry with a null or empty value is refused, and the slot is left unchanged.
 */
package com.lenovo.gamecenterAnalyticsTracker;

public final class EventParams {
    private String[] keys;
    private String[] values;

    public EventParams() {
        this.keys = new String[5];
        this.values = new String[5];
    }

    public final EventParams copy() {
        EventParams ret = new EventParams();
        int i = 0;
        while (i < 5) {
            ret.keys[i] = this.keys[i];
            ret.values[i] = this.values[i];
            i++;
        }
        return ret;
    }

    public final String getKey(int index) {
        return (index < 0 || index >= 5) ? null : this.keys[index];
    }

    public final boolean setEntry(int index, String key, String value) {
        if (index <= 0 || index > 5 || key.length() == 0) {
            return false;
        }
        if (value != null && value.length() != 0) {
            this.keys[index - 1] = key;
            this.values[index - 1] = value;
            return true;
        }
        return false;
    }

    public final String getValue(int index) {
        return (index < 0 || index >= 5) ? null : this.values[index];
    }

    @Override
    public final Object clone() {
        return copy();
    }
}
