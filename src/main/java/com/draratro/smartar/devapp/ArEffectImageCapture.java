/*
 * Sends still-photo and screen-capture requests to the native core held by the SmartView as
 * `mCore`. Before each request it stores the caller's shutter callback, frame drawer, listener and
 * GL handle in static fields, so that static relay methods in MainActivity can reach them. Because
 * the slots are static, only one capture is tracked at a time, and MainActivity.onPictureTaken
 * clears them after notifying the listener. The directory-and-name takePicture builds a path under
 * the public Pictures directory and then delegates to the File overload.
 */
package com.draratro.smartar.devapp;

import android.content.Context;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.io.IOException;

import javax.microedition.khronos.opengles.GL10;

public final class ArEffectImageCapture {

    /**
     * Receives the file the capture was written to; MainActivity.onPictureTaken builds it from the
     * path string it is given.
     */
    public interface OnPictureTakenListener {
        void onPictureTaken(File destination);
    }

    /**
     * Lets a caller draw over a captured frame; MainActivity's static onPrepareFrame, onDrawFrame
     * and onDrawFinished call these with the GL handle stored at request time.
     */
    public interface PictureFrameDrawer {
        void onPrepareFrame(GL10 gl, int width, int height);
        void onDrawFrame(GL10 gl);
        void onDrawFinished();
    }

    private final SmartView mSmartView;

    private PictureFrameDrawer mPictureFrameDrawer = null;

    /**
     * Shared by all instances: starting a second capture before the first reports back overwrites
     * these, and the first request's listener is then never called.
     */
    static Camera.ShutterCallback sTmpShutterCallback = null;
    static PictureFrameDrawer sTmpPictureFrameDrawer = null;
    static OnPictureTakenListener sTmpOnPictureTakenListener = null;
    static GL10 sTmpGL = null;

    public ArEffectImageCapture(Context context, SmartView smartView, Camera camera,
                                 Handler handler) {
        mSmartView = smartView;
    }

    /**
     * Only affects later requests, because each takePicture or captureScreen reads the drawer at
     * call time.
     */
    public void setPictureFrameDrawer(PictureFrameDrawer drawer) {
        mPictureFrameDrawer = drawer;
    }

    public void setEGLContextClientVersion(int version) {
    }

    /**
     * Example: dirName "AR" and fileName "a.jpg" give <Pictures>/AR/a.jpg; missing parent
     * directories are created, and a failed mkdirs throws RuntimeException rather than
     * IOException.
     */
    public void takePicture(String dirName, String fileName,
                            Camera.ShutterCallback shutterCallback,
                            OnPictureTakenListener onPictureTakenListener, GL10 gl)
            throws IOException {
        File externalStorageDirectory = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File parent = new File(externalStorageDirectory, dirName);
        if (!parent.exists()) {
            if (!parent.mkdirs()) {
                throw new RuntimeException("Failed to create directory");
            }
        }
        File file = new File(parent, fileName);
        takePicture(file, shutterCallback, onPictureTakenListener, gl);
    }

    public void takePicture(File destination,
                                          Camera.ShutterCallback shutterCallback,
                                          OnPictureTakenListener onPictureTakenListener, GL10 gl)
            throws IOException {
        // Set before the capture starts so any callback it triggers finds this request's objects
        // instead of null or a previous request's.
        setTemporaryFields(shutterCallback, mPictureFrameDrawer, onPictureTakenListener, gl);
        mSmartView.mCore.takePicture(destination.toString());
    }

    public void captureScreen(File destination,
                              Camera.ShutterCallback shutterCallback,
                              OnPictureTakenListener onPictureTakenListener, GL10 gl)
            throws IOException {
        setTemporaryFields(shutterCallback, mPictureFrameDrawer, onPictureTakenListener, gl);
        mSmartView.mCore.captureScreen(destination.toString());
    }

    /**
     * Writes all four slots together, so a null argument clears its slot rather than keeping an
     * older value.
     */
    private static void setTemporaryFields(Camera.ShutterCallback shutterCallback,
                                           PictureFrameDrawer pictureFrameDrawer,
                                           OnPictureTakenListener onPictureTakenListener, GL10 gl) {
        sTmpShutterCallback = shutterCallback;
        sTmpPictureFrameDrawer = pictureFrameDrawer;
        sTmpOnPictureTakenListener = onPictureTakenListener;
        sTmpGL = gl;
    }

    public void captureScreen(String dirName, String fileName,
                              Camera.ShutterCallback shutterCallback,
                              OnPictureTakenListener onPictureTakenListener, GL10 gl)
            throws IOException {

    }

    public void destroy() {
    }
}
