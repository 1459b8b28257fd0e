package com.velnenor.androidapp.cameraaddon.areffect;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.ShutterCallback;
import android.opengl.GLES20;
import android.os.Handler;

import com.drararel.kmy.KmyRender;
import com.draratro.smartar.devapp.ArEffectImageCapture;
import com.draratro.smartar.devapp.ArEffectImageCapture.OnPictureTakenListener;
import com.draratro.smartar.devapp.ArEffectImageCapture.PictureFrameDrawer;
import com.draratro.smartar.devapp.ContentDrawer;
import com.draratro.smartar.devapp.SmartView;

import java.io.File;
import java.io.IOException;

import javax.microedition.khronos.opengles.GL10;

/**
 * Implementation of the ContentDrawer interface.
 */
public final class KmyContentDrawer implements ContentDrawer {

    /** Content renderer object */
    public KmyRender mRender;
    /** Takes exported image. */
    private ArEffectImageCapture mCapture;
    /** If this value is true then photo is requested. */
    private volatile boolean mCaptureFrame;
    /** Context */
    private final Context mContext;
    /** Handler passed to the image capture. */
    private Handler mHandler;
    /** A reference of SmartView object. */
    private SmartView mSmartView;
    /** A reference of Camera object. */
    private Camera mCamera;
    private String mCaptureDir;
    private String mCaptureFileName;
    private Camera.ShutterCallback mShutterCb;
    private OnPictureTakenListener mPictureTakenListener;
    /** GLES context to generate an exported image. */
    private GL10 mScreenGl;
    /** View port of this application. */
    private int mScreenWidth;
    /** View port of this application. */
    private int mScreenHeight;

    private volatile boolean mIsCapturing;

    /**
     * Constructor method.
     *
     * @param context
     *            a reference of the Activity object
     * @param smartView
     *            a reference of the SmartView object
     */
    public KmyContentDrawer(Context context, SmartView smartView) {
        mContext = context;
        mSmartView = smartView;
        mHandler = new Handler();
        mRender = new KmyRender(context.getAssets());
    }
    
    /**
     * Set camera
     * @param camera camera
     */
    public void setCamera(Camera camera) {
        mCamera = camera;
    }

    /**
     * Request a capture of the screen on the next drawn frame.
     * 
     * @param targetPath
     *            path to save an exported image.
     * @param tmpFileName
     *            file name to store an exported image.
     * @param cb
     *            callback for taking a picture callback for photo
     * @param listener
     *            listener for recording completion.
     */
    public void capture(String targetPath, String tmpFileName, Camera.ShutterCallback cb,
            OnPictureTakenListener listener) {
        // A request made while one is still pending is ignored; the flag is volatile because it is
        // read on the GL thread.
        if (!mCaptureFrame) {
            mCaptureDir = targetPath;
            mCaptureFileName = tmpFileName;
            mShutterCb = cb;
            mPictureTakenListener = listener; 
            mCaptureFrame = true;
        }
    }

    /**
     * Take picture from camera.
     * 
     * @param targetPath
     *            path to save an exported image.
     * @param tmpFileName
     *            file name to store an exported image.
     * @param cb
     *            callback for taking a picture callback for photo
     * @param listener
     *            listener for recording completion.
     * @return true if capture is not ready, the directory could not be created or it failed.
     */
    public boolean takePicture(String targetPath, String tmpFileName, Camera.ShutterCallback cb,
            final OnPictureTakenListener listener) {
        // The return value is inverted: true means nothing was started, also when an exception
        // was caught, false means the capture was handed off.
        boolean result = true;
        try {
            mShutterCb = cb;
            if(mCapture == null) {
                return result;
            }
            mCapture.setPictureFrameDrawer(mPictureFrameDrawer);

            File dir = new File(targetPath);
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    return result;
                }
            }
            File path = new File(targetPath + File.separator + tmpFileName);
            mCapture.takePicture(path, mShutterCallbackForTakingPicture, listener, mScreenGl);
            return false;
        } catch (IOException e) {
            e.printStackTrace();
        }  catch (SecurityException e) {
            e.printStackTrace();
            }
         return result;
    }

    /**
     * The PictureFrameDrawer object.
     */
    private final PictureFrameDrawer mPictureFrameDrawer = new PictureFrameDrawer() {

        @Override
        public void onPrepareFrame(GL10 gl, int w, int h) {
            onRenderStartImpl(gl, w, h, true);
            KmyRender.setScreenInfo(mSmartView.getStillImageFieldOfViewY(), w / (float) h);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            onDrawFrameImpl(gl, false);
            Util.debugLog(mContext.getPackageName(), "Draw Finished!!");
        }

        @Override
        public void onDrawFinished() {
            // Restores the on-screen renderer state and field of view after the still-image pass,
            // then clears the buffers before live drawing resumes.
            onRenderStartImpl(mScreenGl, mScreenWidth, mScreenHeight, false);
            KmyRender.setScreenInfo(mSmartView.getFieldOfViewY(), mScreenWidth / (float) mScreenHeight);
            GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
            mIsCapturing = false;
        }
    };

    /**
     * Shutter callback used when taking a picture. Forwards to the caller's callback and marks
     * the capture as running.
     */
    private final ShutterCallback mShutterCallbackForTakingPicture = new ShutterCallback() {

        @Override
        public void onShutter() {

            if (mShutterCb != null) {
                mShutterCb.onShutter();
            }
            // Live frames are skipped from the shutter until onDrawFinished, so the still image is
            // not overdrawn.
            mIsCapturing = true;
        }
    };

    /**
     * Initialize the content drawer.
     * 
     * @param renderStartEvent
     *            render start event
     */
    @Override
    public void onRenderStart(RenderStartEvent renderStartEvent) {
        mScreenGl = renderStartEvent.getGl();
        mScreenWidth = renderStartEvent.getSurfaceWidth();
        mScreenHeight = renderStartEvent.getSurfaceHeight();

        onRenderStartImpl(mScreenGl, mScreenWidth, mScreenHeight, false);
        KmyRender.setScreenInfo(renderStartEvent.getFieldOfViewY(), renderStartEvent.getViewAspectRatio());
        mRender.run();

        // The capture object is built once per render session, on the first render start after a
        // stop.
        if (mCapture == null) {
            mCapture = new ArEffectImageCapture(mContext, mSmartView, mCamera, mHandler);
            mCapture.setEGLContextClientVersion(2);
        }
    }

    /**
     * Initialize the renderer.
     *
     * @param gl
     *            graphics library
     * @param width
     *            width of rendering area
     * @param height
     *            height of rendering area
     * @param isPicture
     *            whether rendering target is the picture image or not
     */
    private void onRenderStartImpl(final GL10 gl, final int width, final int height,
            boolean isPicture) {
        mRender.initialize(width, height, isPicture);
    }

    /**
     * Draw a frame image on the screen.<br>
     * Capture part happen here
     * 
     * @param drawFrameEvent
     *            draw frame event
     */
    @Override
    public void onDrawFrame(DrawFrameEvent drawFrameEvent) {
        final GL10 gl = drawFrameEvent.getGl();
        if(! mIsCapturing ) {
            onDrawFrameImpl(gl, (! mIsCapturing ));
            if (mCaptureFrame) {
                try {
                    File dir = new File(mCaptureDir);
                    // Capture runs only when mkdirs() returns false, which also happens when the
                    // folder already exists; otherwise the request stays pending for the next
                    // frame.
                    if (!dir.mkdirs()) {
                        File path = new File(mCaptureDir + File.separator + mCaptureFileName);
                        if(mCapture != null) {
                            mCapture.captureScreen(path, mShutterCb, mPictureTakenListener, drawFrameEvent.getGl());
                        }
                        mCaptureFrame = false;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mCaptureFrame = false;
                } catch (SecurityException e) {
                    e.printStackTrace();
                    mCaptureFrame = false;
                }
            }
        }
    }

    private void onDrawFrameImpl(final GL10 gl, boolean update) {
        if( update ) {
            mRender.run();
        } else {
            mRender.runWoUpdate();
        }
        // Each drawn frame calls Util.unlockUI().
        Util.unlockUI();
    }

    @Override
    public void onRenderStop(RenderStopEvent renderStopEvent) {

        // A pending request is dropped and the capture object destroyed; the next onRenderStart
        // builds a new one.
        mCaptureFrame = false;
        mRender.terminate();

        if(mCapture != null) {
            mCapture.destroy();
            mCapture = null;
        }
        mIsCapturing = false;
    }

}
