/*
 * Stand-in for the analytics service's tracker. It keeps the custom dimensions and logs each event
 * (with the dimensions it would carry) instead of sending it.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    private final Map<Integer, String> mDimensions = new TreeMap<>();
    private final List<String> mEvents = new ArrayList<>();
    private boolean mEnabled;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setCustomDimension(int index, String value) {
        mDimensions.put(index, value);
    }

    public double getSampleRate() {
        // Fixed here; the library returns the configured rate, 100 by default.
        return 100.0;
    }

    public void sendEvent(String category, String action, String label, Long value) {
        if (mEnabled) {
            String event = category + "/" + action + "/" + label + "/" + value + " " + mDimensions;
            mEvents.add(event);
            Log.i("Tracker", event);
        }
    }

    /** The events logged so far, in order. */
    public List<String> getSentEvents() {
        return mEvents;
    }
}
