/*
 * Stand-in for the analytics service library, which is not available here. It keeps the context
 * and one Tracker; nothing is sent anywhere.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

    private static final EasyTracker sInstance = new EasyTracker();
    private static final Tracker sTracker = new Tracker();

    public static EasyTracker getInstance() {
        return sInstance;
    }

    public static Tracker getTracker() {
        return sTracker;
    }

    public void setContext(Context context) {
    }

    /**
     * Empty here; the library's call may record a screen view.
     */
    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}
