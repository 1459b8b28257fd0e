/*
 * Host stand-in for the GL thread: no GL thread renders under Robolectric, so this GLSurfaceView
 * shadow drives the app's Renderer on the main looper while the view is resumed. Once the view
 * has a size it calls onSurfaceCreated and onSurfaceChanged, then onDrawFrame every 33 ms
 * (onSurfaceChanged again when the size changes); onPause stops the frames and hands the surface
 * to the window-surface factory's destroySurface, as the GL thread does when it loses the surface
 * (with HostEgl, as there is no display).
 */
package com.velnenor.host;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowDrivenGLSurfaceView extends ShadowSurfaceView {

    public static final long FRAME_MS = 33;

    @RealObject
    private GLSurfaceView mView;
    /** Asynchronous, as the GL thread does not wait for the UI thread's layout passes. */
    private final Handler mHandler = Handler.createAsync(Looper.getMainLooper());
    private GLSurfaceView.Renderer mRenderer;
    private GLSurfaceView.EGLWindowSurfaceFactory mSurfaceFactory;
    private boolean mHasSurface;
    private int mWidth;
    private int mHeight;

    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            mHandler.postDelayed(this, FRAME_MS);
            if (mRenderer == null || mView.getWidth() == 0 || mView.getHeight() == 0) {
                return;
            }
            if (!mHasSurface) {
                mHasSurface = true;
                // The GL and EGL config arguments are null here, unlike GLSurfaceView, which
                // passes its live GL10 and EGLConfig.
                mRenderer.onSurfaceCreated(null, null);
            }
            if (mWidth != mView.getWidth() || mHeight != mView.getHeight()) {
                mWidth = mView.getWidth();
                mHeight = mView.getHeight();
                mRenderer.onSurfaceChanged(null, mWidth, mHeight);
            }
            mRenderer.onDrawFrame(null);
        }
    };

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        // Unlike GLSurfaceView, a second call does not throw here.
        mRenderer = renderer;
    }

    @Implementation
    protected void setEGLWindowSurfaceFactory(GLSurfaceView.EGLWindowSurfaceFactory factory) {
        mSurfaceFactory = factory;
    }

    @Implementation
    protected void onResume() {
        mHandler.removeCallbacks(mFrame);
        mHandler.post(mFrame);
    }

    @Implementation
    protected void onPause() {
        mHandler.removeCallbacks(mFrame);
        if (mHasSurface) {
            mHasSurface = false;
            mWidth = 0;
            mHeight = 0;
            if (mSurfaceFactory != null) {
                mSurfaceFactory.destroySurface(new HostEgl(), null, null);
            }
        }
    }
}
