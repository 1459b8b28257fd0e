/*
 * Stand-in for the analytics helper library, which is not available here. It sends nothing: it
 * only switches the stand-in tracker on, as reading a default opt-in setting would.
 */
package com.velnenor.gahelper;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;

public class GaHelper {

    public GaHelper(Context context) {
    }

    public void readAndSetGaEnabled() {
        EasyTracker.getTracker().setEnabled(true);
    }

    public void enableDetailedExceptionTrackingEasyTracker() {
    }
}
