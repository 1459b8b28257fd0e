/*
 * Host stand-in for the native AR core behind com.draratro.smartar.devapp.MainActivity, which
 * cannot be had here. It keeps one engine per handle: resume opens the chosen camera through
 * HostCamera, pause and destroy release it; the field of view comes from the camera parameters
 * (0 while closed). Face tracking follows a plain rule a test can drive with setFaceInView: a
 * face in view is found after FOUND_FRAMES frames with the camera open and lost at once when it
 * leaves; a reset forgets it. Captures call the Java hooks in the engine's order (shutter,
 * prepare frame at the picture size, draw, finished), write a JPEG at the path and report it on
 * the main looper. Frames are handed to the recorder through FrameHandOver.
 */
package com.velnenor.host;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@Implements(className = "com.draratro.smartar.devapp.MainActivity", isInAndroidSdk = false)
public class ShadowSmartCore {

    /** Frames a face must stay in view before it counts as found. */
    public static final int FOUND_FRAMES = 3;

    static final class Engine extends HostEngine {
        GLSurfaceView glView;
        int foundFrames;
        boolean found;

        @Override
        void release() {
            super.release();
            found = false;
            foundFrames = 0;
        }
    }

    private static final Map<Integer, Engine> sEngines = new HashMap<>();
    private static int sNextHandle = 1;
    private static Engine sActive;
    private static boolean sFaceInView = true;

    /** Puts a face in front of the camera, or takes it away. */
    public static void setFaceInView(boolean inView) {
        sFaceInView = inView;
    }

    /** Whether the engine last resumed has a face found: the renderer reads this. */
    static boolean isFaceFound() {
        return sActive != null && sActive.found;
    }

    /** The camera of the engine last resumed, or null. */
    public static Camera getOpenCamera() {
        return sActive == null ? null : sActive.camera;
    }

    @Resetter
    public static void reset() {
        sEngines.clear();
        sNextHandle = 1;
        sActive = null;
        sFaceInView = true;
    }

    @Implementation
    protected int nativeCreate(Context context, int initMode) {
        int handle = sNextHandle++;
        sEngines.put(handle, new Engine());
        return handle;
    }

    @Implementation
    protected void nativeDestroy(int handle) {
        Engine engine = sEngines.remove(handle);
        if (engine != null) {
            engine.release();
        }
    }

    @Implementation
    protected void nativeResume(int handle, SurfaceView dummyView) {
        Engine engine = sEngines.get(handle);
        engine.resume();
        sActive = engine;
    }

    @Implementation
    protected void nativePause(int handle) {
        sEngines.get(handle).release();
    }

    @Implementation
    protected void nativeSetGLView(int handle, GLSurfaceView glView) {
        sEngines.get(handle).glView = glView;
    }

    @Implementation
    protected Camera nativeGetCamera(int handle) {
        return sEngines.get(handle).camera;
    }

    @Implementation
    protected float nativeGetFieldOfViewY(int handle) {
        return sEngines.get(handle).fieldOfViewY();
    }

    @Implementation
    protected float nativeGetStillImageFieldOfViewY(int handle) {
        return sEngines.get(handle).fieldOfViewY();
    }

    @Implementation
    protected void nativeSetUseFrontCamera(int handle, boolean front) {
        sEngines.get(handle).front = front;
    }

    @Implementation
    protected void nativeResetRecognition(int handle) {
        Engine engine = sEngines.get(handle);
        engine.found = false;
        engine.foundFrames = 0;
    }

    @Implementation
    protected void nativeDrawFrame(int handle) {
        Engine engine = sEngines.get(handle);
        if (engine.camera != null && sFaceInView) {
            engine.foundFrames++;
            engine.found |= engine.foundFrames >= FOUND_FRAMES;
        } else {
            engine.foundFrames = 0;
            engine.found = false;
        }
    }

    @Implementation
    protected boolean nativeIsRecognized(int handle) {
        return sEngines.get(handle).found;
    }

    @Implementation
    protected void nativeSetTextureReady() {
        FrameHandOver.textureReady();
    }

    @Implementation
    protected boolean nativeIsCaptured() {
        return FrameHandOver.isCaptured();
    }

    @Implementation
    protected void nativeTakePicture(int handle, String path) {
        Engine engine = sEngines.get(handle);
        Camera.Size size = HostCamera.pictureSize(engine.camera);
        capture(size.width, size.height, path);
    }

    @Implementation
    protected void nativeCaptureScreen(int handle, String path) {
        GLSurfaceView view = sEngines.get(handle).glView;
        capture(view.getWidth(), view.getHeight(), path);
    }

    /** Runs the capture on the next turn of the main looper, where the GL frames run here. */
    private static void capture(final int width, final int height, final String path) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                hook("onShutter");
                hook("onPrepareFrame", ClassParameter.from(int.class, width),
                        ClassParameter.from(int.class, height));
                hook("onDrawFrame");
                hook("onDrawFinished");
                writeJpeg(path, width, height);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hook("onPictureTaken", ClassParameter.from(String.class, path));
                    }
                });
            }
        });
    }

    /** Writes the camera's plain picture; the renderer that draws the frame is not here. */
    static void writeJpeg(String path, int width, int height) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(HostCamera.jpeg(width, height));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void hook(String name, ClassParameter<?>... args) {
        try {
            ReflectionHelpers.callStaticMethod(
                    Class.forName("com.draratro.smartar.devapp.MainActivity"), name, args);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
