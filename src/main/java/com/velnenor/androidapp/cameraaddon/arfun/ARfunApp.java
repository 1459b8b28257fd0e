/*
 * Activity built on AddOnClient that keeps a weak static handle to itself and turns
 * orientation-sensor readings into control rotation. The listener forwards each reading to a
 * Handler on the main looper. The Handler drops tiny changes, merges pending updates into one
 * message, passes the tilt to KmyRender, and switches between landscape and portrait. Resume
 * enables the listener and pause disables it.
 */
package com.velnenor.androidapp.cameraaddon.arfun;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.OrientationEventListener;

import com.drararel.kmy.KmyRender;
import com.velnenor.androidapp.cameraaddon.areffect.AddOnClient;
import com.velnenor.androidapp.cameraaddon.areffect.MainActivity;
import com.velnenor.androidapp.cameraaddon.areffect.Util;

import java.lang.ref.WeakReference;

public class ARfunApp extends AddOnClient {

    /**
     * Holding the reference weakly lets a destroyed activity be collected, and getActivity returns
     * null after that.
     */
    private static WeakReference<MainActivity> sSelf = new WeakReference<>(null);
    private OrientationEventListener mOrientationEventListener;
    private static void setSelf(MainActivity that) {
        sSelf = new WeakReference<>(that);
    }

    public static MainActivity getActivity() {
        return sSelf.get();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The static handle is set before super.onCreate, so getActivity already works during
        // base-class setup.
        setSelf(this);
        Util.init();
        super.onCreate(savedInstanceState);
        mOrientationEventListener = new ExtendedOrientationEventListener(this);
    }

    /**
     * 画面回転処理
     */
    private static class ExtendedOrientationEventListener
            extends OrientationEventListener {

        private final OrientationHandler mOrientationHandler;

        public ExtendedOrientationEventListener(final ARfunApp mainUi) {

            super(mainUi);
            mOrientationHandler = new OrientationHandler(mainUi);
        }

        @Override
        public void onOrientationChanged(final int orientation) {

            mOrientationHandler.updateOrientation(orientation);
        }
    }

    /**
     * 画面回転処理
     */
    private static class OrientationHandler extends Handler {
        private final MainActivity mMainUi;
        private static final int ORIENTATION_THRESHOLD = 2;
        private static final int MSGID_ORIENTATION_CHANGED = 1;

        /**
         * ORIENTATION_UNKNOWN means no reading has been taken yet, and handleMessage ignores it.
         */
        private int mLastOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;

        public OrientationHandler(final ARfunApp mainUi) {

            // Running on the main looper means handleMessage may touch the activity's controls and
            // fields.
            super(mainUi.getMainLooper());
            mMainUi = mainUi;
        }

        @Override
        public void handleMessage(final Message msg) {

            if (mLastOrientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                return;
            }

            // Sensor angle plus display rotation. For example, 350 + 90 = 440, and 440 % 360 = 80,
            // which falls in the 60 to 120 band and gives portrait at 270.
            int degree = (mLastOrientation + Util.getDisplayRotation()) % 360;
            // The angle used here is the raw sum, before it is snapped. For example, 80 degrees
            // gives -10 degrees, or about -0.175 radians.
            KmyRender.setDeviceRotationZ((float) ((degree - 90) * Math.PI / 180.0));

            int nextOrientation = mMainUi.mCurrentOrientation;
            // Readings from 30 to 60 and from 120 to 150 match neither branch, so the current
            // orientation is kept and small wobbles near a boundary do not cause flipping.
            if (degree < 30 || 150 < degree) {
                nextOrientation = Configuration.ORIENTATION_LANDSCAPE;
                degree = 0;
            } else if (60 <= degree && degree < 120) {
                nextOrientation = Configuration.ORIENTATION_PORTRAIT;
                degree = 270;
            }

            if (nextOrientation != mMainUi.mCurrentOrientation) {

                mMainUi.rotateAllControl(degree, nextOrientation);
                mMainUi.mCurrentOrientation = nextOrientation;
            }
        }

        public void updateOrientation(final int newOrientation) {

            // Differences under 2 degrees are ignored, and so are differences between 358 and 362,
            // which covers wrap-around. For example, 359 to 0 is a difference of 359 and is
            // dropped.
            if (Math.abs(mLastOrientation - newOrientation) < ORIENTATION_THRESHOLD
                    || (Math.abs(mLastOrientation - newOrientation) >= 358
                        && Math.abs(mLastOrientation - newOrientation) <= 362)) {
                return;
            }
            mLastOrientation = newOrientation;
            // Only one message is queued at a time, and handleMessage reads whatever
            // mLastOrientation holds when it runs, so bursts of readings collapse into one update.
            if (!hasMessages(MSGID_ORIENTATION_CHANGED)) {
                sendEmptyMessage(MSGID_ORIENTATION_CHANGED);
            }
        }
    }

    @Override
    protected void onResume() {

        // Resetting to undefined makes the next reading outside the dead bands rotate the controls
        // again.
        mCurrentOrientation = Configuration.ORIENTATION_UNDEFINED;
        mOrientationEventListener.enable();
        super.onResume();
    }

    @Override
    protected void onPause() {

        // Disabling here stops sensor callbacks while the activity is not in the foreground.
        mOrientationEventListener.disable();
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        mOrientationEventListener = null;
        super.onDestroy();
    }
}
