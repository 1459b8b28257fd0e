/*
 * Wraps a core object (the same package's MainActivity) and exposes configuration and lifecycle
 * calls that forward to its native handle mSampleCore and its GL view. mCamera is the shared
 * camera-open flag: it is set only in the callback passed to the core's onResume and cleared in
 * cameraRelease. Changes that need a fresh core (setInitMode, loadSceneMap) follow one order:
 * close the camera if open, destroy and recreate the core, reapply the front camera flag, mark the
 * drawer as not started, then reopen. Camera changes made while the camera is open must come from
 * the main thread.
 */
package com.draratro.smartar.devapp;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.velnenor.androidapp.cameraaddon.areffect.KmyContentDrawer;

public class SmartView {
    public interface OnCameraOpenedListener {
        void onCameraOpened(Camera camera);
    }

    public interface OnCameraReleasedListener {
        void onCameraReleased();
    }

    ContentDrawer mContentDrawer = null;
    /**
     * Cleared whenever the drawer is replaced or the core is recreated, so the drawer is then
     * treated as not yet started.
     */
    boolean mContentDrawerStarted = false;
    boolean mUseFrontCamera = false;
    private OnCameraOpenedListener mOnCameraOpenedListener = null;
    private OnCameraReleasedListener mOnCameraReleasedListener = null;
    /**
     * Non-null only between the onResume callback and cameraRelease; several methods use it as
     * their camera-open test.
     */
    private Camera mCamera = null;
    private final Activity mActivity;
    /**
     * Owns the GL view and the native handle mSampleCore passed to every native call here; it is
     * set up in the constructor and may be recreated later.
     */
    final MainActivity mCore = new MainActivity();

    public SmartView(Activity activity, InitMode setupInitMode) {
        mCore.onCreate(activity, this, setupInitMode);
        mActivity = activity;
    }

    // ----------------------
    // APIs to configure
    // ----------------------
    public void setRecognitionMode(RecognitionMode mode) {
        // When the camera is closed, the call returns without touching the core.
        if (mCamera != null) {
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                throw new RuntimeException("setRecognitionMode() was called from out of the main thread.");
            }
            mCore.resetRecognition();
        }
    }

    public void setInitMode(InitMode setupInitMode) {
        // Captured before onPause, which nulls mCamera, so the camera is reopened at the end only
        // if it was open on entry.
        boolean isCameraOpen = mCamera != null;
        if (isCameraOpen) {
            onPause(); // Close Camera
        }

        mCore.onDestroy();
        // change init mode
        mCore.recreate(mActivity, setupInitMode);
        // mSampleCore is read after recreate, so the front or rear choice from setCameraId is
        // applied to whatever handle the recreated core holds.
        mCore.nativeSetUseFrontCamera(mCore.mSampleCore, mUseFrontCamera);
        mContentDrawerStarted = false;

        if (isCameraOpen) {
            onResume(); // Reopen Camera.
        }
    }

    public void setLandmarkEnabled(boolean isEnabled) {}

    public void setContentDrawer(ContentDrawer contentDrawer) {
        mContentDrawer = contentDrawer;
        mContentDrawerStarted = false;
    }

    public ContentDrawer getContentDrawer() {
        return mContentDrawer;
    }

    public void setEGLContextClientVersion(int version) {}

    public void setOnCameraOpenedListener(OnCameraOpenedListener listener) {
        mOnCameraOpenedListener = listener;
    }

    public void setOnCameraReleasedListener(OnCameraReleasedListener listener) {
        mOnCameraReleasedListener = listener;
    }

    public void setCameraId(int cameraId) {
        // Any non-zero camera id selects the front camera, '0' the rear camera.
        mUseFrontCamera = (cameraId != 0); // false->rear, true->front
        mCore.nativeSetUseFrontCamera(mCore.mSampleCore, mUseFrontCamera);

        if (mCamera != null) {
            // If mCamera is not null, the camera is open.
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                throw new RuntimeException("setCameraId() was called from out of the main thread.");
            }
            onPause();  // Close the camera once
            onResume();  // Then, reopen the camera with changed settings.
        }
    }

    public void setSystemUiVisibility(int systemUiVisibility) {
        mCore.mGLView.setSystemUiVisibility(systemUiVisibility);
    }

    public void setOnSystemUiVisibilityChangeListener(
            View.OnSystemUiVisibilityChangeListener listener) {
        mCore.mGLView.setOnSystemUiVisibilityChangeListener(listener);
    }

    // ------------------------
    // APIs for UI life cycle
    // ------------------------
    public void onDestroy() {
        mCore.onDestroy();
    }

    public void onResume() {
        mCore.onResume(new Runnable() {
            @Override
            public void run() {
                // Runs as the core's resume callback. This is the only place mCamera becomes
                // non-null, and the listener receives that same camera object.
                mCamera = mCore.nativeGetCamera(mCore.mSampleCore);
                mOnCameraOpenedListener.onCameraOpened(mCamera);
            }
        });
    }

    public void onPause() {
        int cnt = 0;
        // Polls at most 100 times at 20 ms, about 2 seconds, for the draw loop to clear mDrawing,
        // then pauses the core anyway. An interrupt is only logged and polling continues.
        while (mCore.mDrawing && cnt < 100) {
            // wait for end of the draw loop
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            cnt++;
        }
        mCore.onPause();
        // Runs after the core is paused, so mCamera is null and the released listener has fired
        // before onPause returns.
        cameraRelease();
    }

    public void cameraRelease() {
        mCamera = null;
        mOnCameraReleasedListener.onCameraReleased();
    }

    public void setFaceRegionEnabled(boolean isEnabled) {
        mCore.nativeSetRegionEnabled(mCore.mSampleCore, isEnabled);
    }

    public float getFieldOfViewY() {
        return mCore.nativeGetFieldOfViewY(mCore.mSampleCore);
    }

    public float getStillImageFieldOfViewY() {
        return mCore.nativeGetStillImageFieldOfViewY(mCore.mSampleCore);
    }

    public int getDeviceOrientation() {
        if (mCamera == null) {
            // The orientation is only available once the camera is open.
            return 0;
        }
        return mCore.nativeGetDeviceOrientation(mCore.mSampleCore);
    }

    public void saveSceneMap(String mapPath) {
        mCore.nativeSaveSceneMap(mCore.mSampleCore, mapPath);
    }

    public void loadSceneMap(String mapPath) {
        boolean isCameraOpen = mCamera != null;
        if (isCameraOpen) {
            onPause(); // Close Camera
        }

        mCore.onDestroy();
        mCore.recreate(mActivity);

        // The recreated core gets the GL view and the map before the camera flag. The current
        // drawer, which must be a KmyContentDrawer for the cast, has its renderer reloaded before
        // the camera reopens.
        mCore.nativeSetGLView(mCore.mSampleCore, mCore.mGLView);
        mCore.nativeLoadSceneMap(mCore.mSampleCore, mapPath);
        mCore.nativeSetUseFrontCamera(mCore.mSampleCore, mUseFrontCamera);
        mContentDrawerStarted = false;
        ((KmyContentDrawer)mContentDrawer).mRender.reload();
        if (isCameraOpen) {
            onResume(); // Reopen Camera.
        }
    }
}
