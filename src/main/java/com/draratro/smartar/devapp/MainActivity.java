/*
 * Bridges a GLSurfaceView and Android lifecycle calls to a native AR core. The core is identified
 * by the int handle that nativeCreate returns, and almost every native call takes that handle.
 * onCreate installs an EGL surface factory and a renderer; their callbacks run under Util's GL
 * mutex and drive the native surface lifecycle and an optional ContentDrawer from the SmartView.
 * onResume, onPause and onDestroy forward lifecycle changes to the GL view and the core. Static
 * relay methods pass capture events to the callbacks stored in ArEffectImageCapture's static
 * fields. A main-looper Handler makes the dummy view visible once a GL surface exists.
 */
package com.draratro.smartar.devapp;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;

import com.velnenor.androidapp.cameraaddon.areffect.MovieRecorder;
import com.velnenor.androidapp.cameraaddon.areffect.Util;
import com.velnenor.androidapp.cameraaddon.arfun.ARfunApp;
import com.velnenor.androidapp.cameraaddon.arfun.R;

import java.io.File;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

final class MainActivity {

    private static final int MESSAGE_SHOW_DUMMY_VIEW = 2;

    private static final int SCENE_MAPPING_INIT_MODE_TARGET = 0;
    private static final int SCENE_MAPPING_INIT_MODE_HFG = 1;
    private static final int SCENE_MAPPING_INIT_MODE_VFG = 2;
    private static final int SCENE_MAPPING_INIT_MODE_SFM = 3;
    /**
     * Built in the static block at the end of the class on the main looper, so messages sent from
     * the GL thread are handled on the UI thread.
     */
    private static final Handler mHandler;

    GLSurfaceView mGLView;

    private SurfaceView mDummyView;

    /**
     * True only while onDrawFrame runs, set and cleared on the GL thread.
     */
    boolean mDrawing;
    long mStart = 0;
    /**
     * Handle from nativeCreate, passed to the per-core native calls; onDestroy sets it to 0.
     */
    int mSampleCore;

    /**
     * Frames drawn since the last size change; the first two after a change are cleared to
     * transparent black after rendering.
     */
    private int mCount;

    Runnable mNativeResumer;

    static {
        System.loadLibrary("smartar");
        System.loadLibrary("face");
        System.loadLibrary("face_wrapper");
        System.loadLibrary("ArEffectFw");
        System.loadLibrary("stlport_shared");
        System.loadLibrary("JPGLoader");
        System.loadLibrary("KmyCore");
        System.loadLibrary("KmyGame");
        System.loadLibrary("KmyPlayer");
        System.loadLibrary("sampleJni");
    }

    native private int nativeCreate(Context context, int initMode);


    native private void nativeDestroy(int sampleCore);

    native private void nativeResume(int sampleCore, SurfaceView dummyView);

    native private void nativePause(int sampleCore);

    native void nativeSetGLView(int sampleCore, GLSurfaceView glView);

    native private void nativeDestroySurface(int sampleCore);



    /**
     * Must run before onResume, which uses mGLView and mDummyView. The three event objects are
     * shared by the surface factory and renderer below, so every callback sees the same instances.
     */
    public void onCreate(Activity activity, SmartView smartView, InitMode initMode) {
        synchronized (Util.getGLMutex()) {

            final ContentDrawer.RenderStartEvent startEvent = new ContentDrawer.RenderStartEvent();
            final ContentDrawer.DrawFrameEvent drawEvent = new ContentDrawer.DrawFrameEvent();
            final ContentDrawer.RenderStopEvent stopEvent = new ContentDrawer.RenderStopEvent();

            mGLView = (GLSurfaceView) activity.findViewById(R.id.glview);
            mGLView.setEGLContextClientVersion(2);
            // RGB565 colour, no alpha, 16-bit depth and no stencil buffer.
            mGLView.setEGLConfigChooser(5, 6, 5, 0, 16, 0);
            mGLView.setZOrderMediaOverlay(true);
            mGLView.setEGLWindowSurfaceFactory(new GLSurfaceView.EGLWindowSurfaceFactory() {
                @Override
                public EGLSurface createWindowSurface(EGL10 egl10, EGLDisplay eglDisplay, EGLConfig eglConfig, Object o) {
                    return egl10.eglCreateWindowSurface(eglDisplay, eglConfig, o, null);
                }

                @Override
                public void destroySurface(EGL10 egl10, EGLDisplay eglDisplay, EGLSurface eglSurface) {
                    synchronized (Util.getGLMutex()) {
                        if (smartView.mContentDrawer != null && smartView.mContentDrawerStarted) {
                            smartView.mContentDrawerStarted = false;
                            smartView.mContentDrawer.onRenderStop(stopEvent);
                        }
                        startEvent.mGL = null;
                        drawEvent.mGL = null;
                        nativeDestroySurface(mSampleCore);
                        egl10.eglDestroySurface(eglDisplay, eglSurface);
                    }
                }
            });
            mGLView.setRenderer(new GLSurfaceView.Renderer() {
                @Override
                public void onSurfaceCreated(GL10 unused, EGLConfig config) {
                    synchronized (Util.getGLMutex()) {
                        // Passes this instance so the static handler knows which dummy view to
                        // show on the main thread.
                        Message msg = mHandler.obtainMessage(MESSAGE_SHOW_DUMMY_VIEW, MainActivity.this);
                        mHandler.sendMessage(msg);
                        MovieRecorder.setSharedContext(EGL14.eglGetCurrentContext());
                        nativeSurfaceCreated(mSampleCore);
                    }
                }

                @Override
                public void onSurfaceChanged(GL10 unused, int width, int height) {
                    synchronized (Util.getGLMutex()) {
                        // Restarts the count so the first two frames at the new size are cleared.
                        mCount = 0;
                        nativeSurfaceChanged(mSampleCore, width, height);
                        // Stops a running drawer so that the next frame starts it again with the
                        // new size.
                        if (smartView.mContentDrawer != null && smartView.mContentDrawerStarted) {
                            smartView.mContentDrawerStarted = false;
                            smartView.mContentDrawer.onRenderStop(stopEvent);
                        }
                        startEvent.mSurfaceWidth = width;
                        startEvent.mSurfaceHeight = height;
                        // Float division: a zero height gives Infinity (or NaN if width is also 0)
                        // rather than an exception.
                        startEvent.mViewAspectRatio = (float) width / height;
                    }
                }

                // Polls up to 1000 times with 1 ms sleeps, so it waits roughly a second at most
                // and returns quietly on timeout; an interrupt is printed and polling continues.
                private void awaitCaptured() {
                    for (int i = 0; i < 1000; ++i) {
                        if (nativeIsCaptured()) {
                            break;
                        }
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onDrawFrame(GL10 gl) {
                    startFrame();

                    synchronized (Util.getGLMutex()) {
                        mDrawing = true;
                        mCount++;
                        nativeDrawFrame(mSampleCore);

                        // A value of 0 skips the drawer entirely. Example: with fovy 45 on the
                        // first ready frame, the drawer is started with 45. At 50 later, it is
                        // stopped and restarted with 50. While it stays at 45, only onDrawFrame is
                        // called.
                        final float fovy = nativeGetFieldOfViewY(mSampleCore);
                        if (smartView.mContentDrawer != null && fovy != 0f) {
                            if (!smartView.mContentDrawerStarted || fovy != startEvent.mFieldOfViewY) {
                                if (smartView.mContentDrawerStarted) {
                                    smartView.mContentDrawerStarted = false;
                                    smartView.mContentDrawer.onRenderStop(stopEvent);
                                }
                                smartView.mContentDrawerStarted = true;
                                startEvent.mGL = gl;
                                startEvent.mFieldOfViewY = fovy;
                                smartView.mContentDrawer.onRenderStart(startEvent);
                            }
                            drawEvent.mGL = gl;
                            smartView.mContentDrawer.onDrawFrame(drawEvent);
                        }

                        nativeRenderPrimaryFrameBuffer();
                        // glFinish blocks until all queued GL commands finish, so the frame is
                        // complete before nativeSetTextureReady is called.
                        GLES20.glFinish();
                        nativeSetTextureReady();

                        if (mCount <= 2) {
                            GLES20.glClearColor(0, 0, 0, 0);
                            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                        }
                    }
                    // Outside the mutex, so waiting for the capture does not hold the GL lock.
                    if (ARfunApp.getActivity().isRecording()) {
                        awaitCaptured();
                    }

                    Util.setRecognized(nativeIsRecognized(mSampleCore));
                    mDrawing = false;

                    endFrame();
                }
            });

            // Starts invisible at 480x320; it is shown after the first surface is created and is
            // handed to nativeResume.
            mDummyView = (SurfaceView) activity.findViewById(R.id.dummyview);
            mDummyView.getLayoutParams().width = 480;
            mDummyView.getLayoutParams().height = 320;
            mDummyView.setVisibility(View.INVISIBLE);

            mSampleCore = nativeCreate(activity,
                    initMode == InitMode.HFG ? SCENE_MAPPING_INIT_MODE_HFG : SCENE_MAPPING_INIT_MODE_VFG);
            nativeSetGLView(mSampleCore, mGLView);
        }
    }

    private void startFrame() {
        mStart = System.currentTimeMillis();
    }

    /**
     * Paces frames to at least 33 ms each, about 30 per second: a frame that took 20 ms sleeps 13
     * ms, and one that took 40 ms does not sleep.
     */
    private void endFrame() {
        long diff = System.currentTimeMillis() - mStart;
        if (diff < 33) {
            try {
                Thread.sleep(33 - diff);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs under the GL mutex so the renderer never reads mSampleCore while it is being replaced;
     * the previous handle is simply overwritten.
     */
    public void recreate(Activity activity, InitMode initMode) {
        synchronized (Util.getGLMutex()) {
            mSampleCore = nativeCreate(activity,
                    initMode == InitMode.HFG ? SCENE_MAPPING_INIT_MODE_HFG : SCENE_MAPPING_INIT_MODE_VFG);
            nativeSetGLView(mSampleCore, mGLView);
        }
    }

    public void recreate(Activity activity) {
        synchronized (Util.getGLMutex()) {
            // Passes RecognitionMode.HFG's ordinal, 0, as the init mode.
            mSampleCore = nativeCreate(activity, RecognitionMode.HFG.ordinal());
            nativeSetGLView(mSampleCore, mGLView);
        }
    }

    protected void onDestroy() {
        nativeDestroy(mSampleCore);
        mSampleCore = 0;
    }

    /**
     * The first attempt runs on the calling thread, and retries run on the main looper 500 ms
     * apart. With the camera still null, attempts 1 to 9 reschedule. The tenth attempt calls run
     * regardless, so run fires after roughly 4.5 s at most.
     */
    protected void onResume(final Runnable run) {
        mGLView.onResume();

        mNativeResumer = new Runnable() {
            private int retryCount = 0;

            public void run() {
                nativeResume(mSampleCore, mDummyView);
                retryCount++;
                if (nativeGetCamera(mSampleCore) == null && retryCount < 10) {
                    Util.debugLog("Retry Count : " + retryCount);
                    mHandler.postDelayed(mNativeResumer, 500);
                    return;
                }
                run.run();
            }
        };

        mNativeResumer.run();
    }

    /**
     * Stops any recording before pausing the native core, then hides the dummy view and pauses GL
     * rendering.
     */
    protected void onPause() {
        if (ARfunApp.getActivity() != null) {
            ARfunApp.getActivity().tryStopRecording();
        }
        nativePause(mSampleCore);

        mDummyView.setVisibility(View.INVISIBLE);
        mGLView.onPause();
    }

    native Camera nativeGetCamera(int sampleCore);

    native int nativeGetDeviceOrientation(int sampleCore);

    native void nativeGetDetectedFaces(int sampleCore, int[] flags, float[] positions);

    native float nativeGetFieldOfViewY(int sampleCore);

    native float nativeGetStillImageFieldOfViewY(int sampleCore);

    native void nativeGetRecognitionResult(int sampleCore, boolean[] recognized, float[] position, float[] angles, int[] id, float[] trackedMappingPosition);

    protected native void nativeLoadSceneMap(int sampleCore, String path);

    protected native void nativeSaveSceneMap(int sampleCore, String path);

    native void nativeSetUseFrontCamera(int sampleCore, boolean useFrontCamera);

    native void nativeResetRecognition(int sampleCore);

    native void nativeSetRegionEnabled(int sampleCore, boolean enabled);

    native private void nativeSurfaceCreated(int sampleCore);

    native private void nativeSurfaceChanged(int sampleCore, int width, int height);

    native private void nativeDrawFrame(int sampleCore);

    native private void nativeTakePicture(int sampleCore, String path);

    native private void nativeCaptureScreen(int sampleCore, String path);

    native private boolean nativeIsCaptured();

    native private int nativeState(int sampleCore);

    native private boolean nativeIsRecognized(int sampleCore);

    native private int nativeCameraFrameCount(int sampleCore);

    native private void nativeRenderPrimaryFrameBuffer();

    native private void nativeSetTextureReady();

    /**
     * These relays do nothing when no capture has stored callbacks.
     */
    static public void onShutter() {
        if (ArEffectImageCapture.sTmpShutterCallback != null) {
            ArEffectImageCapture.sTmpShutterCallback.onShutter();
        }
    }

    /**
     * Uses the GL handle stored with the request, not the renderer's current one.
     */
    static public void onPrepareFrame(int _width, int _height) {
        if (ArEffectImageCapture.sTmpPictureFrameDrawer != null) {
            ArEffectImageCapture.sTmpPictureFrameDrawer.onPrepareFrame(ArEffectImageCapture.sTmpGL, _width, _height);
        }
    }

    static public void onDrawFrame() {
        if (ArEffectImageCapture.sTmpPictureFrameDrawer != null) {
            ArEffectImageCapture.sTmpPictureFrameDrawer.onDrawFrame(ArEffectImageCapture.sTmpGL);
        }
    }

    static public void onDrawFinished() {
        if (ArEffectImageCapture.sTmpPictureFrameDrawer != null) {
            ArEffectImageCapture.sTmpPictureFrameDrawer.onDrawFinished();
        }
    }

    /**
     * Notifies the listener, then clears all four slots, so later relay calls do nothing until the
     * next capture stores new callbacks.
     */
    static public void onPictureTaken(String pictureUri) {
        if (ArEffectImageCapture.sTmpOnPictureTakenListener != null) {
            ArEffectImageCapture.sTmpOnPictureTakenListener.onPictureTaken(new File(pictureUri));
        }
        ArEffectImageCapture.sTmpShutterCallback = null;
        ArEffectImageCapture.sTmpPictureFrameDrawer = null;
        ArEffectImageCapture.sTmpOnPictureTakenListener = null;
        ArEffectImageCapture.sTmpGL = null;
    }

    public void takePicture(final String filepath) {
        nativeTakePicture(mSampleCore, filepath);
    }

    public void captureScreen(final String filepath) {
        nativeCaptureScreen(mSampleCore, filepath);
    }

    public void resetRecognition() {
        nativeResetRecognition(mSampleCore);
    }

    static {
        // Casts msg.obj to the instance sent by onSurfaceCreated; a RuntimeException from
        // setVisibility is printed and swallowed, and other message codes get default handling.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MESSAGE_SHOW_DUMMY_VIEW) {
                    MainActivity self = (MainActivity) msg.obj;
                    try {
                        self.mDummyView.setVisibility(View.VISIBLE);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                } else {
                    super.handleMessage(msg);
                }
            }
        };
    }

}
