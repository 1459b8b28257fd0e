/*
 * Holds the engine's per-session state in static fields and routes frame and capture events
 * through them: each frame method first calls the matching native method on instance with handle,
 * then forwards to the client callback if one is set. onShutter and onPictureTaken forward to the
 * capture listener, and onPictureTaken then clears every static field, so a new session must set
 * them again before more frame events. The native methods all take the engine handle as their
 * first argument.
 */
package com.velnenor.areffect;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceView;

/**
 * Java bridge to the native AR Effect Engine code.
 */
final class NativeBridge {

    /**
     * The frame methods dereference this without a check, so it must be set before onPrepareFrame,
     * onDrawFrame or onDrawFinished runs.
     */
    static NativeBridge instance;
    static int handle;
    static Context context;
    static int width;
    static int height;
    static ArEffectClient.CaptureCallback callback;
    static StandardUiApi.CaptureListener captureListener;

    public static void onShutter() {
        if (captureListener != null) {
            captureListener.onShutter();
        }
    }

    /**
     * Passes the arguments to native code; the static width and height fields are not updated
     * here.
     */
    public static void onPrepareFrame(int width, int height) {
        instance.nativeSurfaceChanged(handle, width, height);

        if (callback != null) {
            callback.onPrepareFrame(width, height);
        }
    }

    public static void onDrawFrame() {
        instance.nativeDrawFrame(handle);

        if (callback != null) {
            callback.onDrawFrame();
        }
    }

    /**
     * Resizes the native surface to the stored width and height fields rather than the size last
     * given to onPrepareFrame.
     */
    public static void onDrawFinished() {
        instance.nativeSurfaceChanged(handle, width, height);

        if (callback != null) {
            callback.onDrawFinished();
        }
    }

    /**
     * The listener is notified first because the reset below sets captureListener to null.
     */
    public static void onPictureTaken(String path) {
        if (captureListener != null) {
            captureListener.onPictureTaken(path);
        }

        instance = null;
        handle = 0;
        context = null;
        width = 0;
        height = 0;
        callback = null;
        captureListener = null;
    }

    /**
     * Reads the last video recording result kept in CoreImpl rather than asking native code.
     */
    public static int getVideoRecordingCustomTextureId() {
        return CoreImpl.lastVideoRecordingResult;
    }

    native void nativeSurfaceCreated(int handle);

    native void nativeSurfaceChanged(int handle, int width, int height);

    native void nativeDestroySurface(int handle);

    native void nativeDrawFrame(int handle);

    native void nativeEndDrawFrame(int handle);

    native void nativeTakePicture(int handle, String path);

    native int nativeCameraFrameCount(int handle);

    native int nativeState(int handle);

    native int nativeCreate(Context context, int cameraFlags);

    native void nativeDestroy(int handle);

    native void nativePause(int handle);

    native void nativeResume(int handle, SurfaceView glView);

    native void nativeRecordAudio(int handle, int addr, int dataSize, int numChannels);

    native int nativeOnStartVideoRecording(int handle);

    native void nativeOnEndVideoRecording(int handle);

    native int nativeGetDeviceOrientation(int handle);

    native float nativeGetFieldOfViewY(int handle);

    native float nativeGetStillImageFieldOfViewY(int handle);

    native Camera nativeGetCamera(int handle);

    native void nativeSetUseCustomRenderTarget(int handle, boolean useCustomRenderTarget);

    native void nativeGetRecognitionResult(int handle, int buf);

    native void nativeSetUseFrontCamera(int handle, boolean useFrontCamera);

    native void nativeResetRecognition(int handle);
}
