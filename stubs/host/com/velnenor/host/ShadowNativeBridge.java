/*
 * Host stand-in for the native AR Effect Engine behind com.velnenor.areffect.NativeBridge, which
 * cannot be had here. It keeps one engine per handle: resume opens the chosen camera through
 * HostCamera, pause and destroy release it; the field of view comes from the camera parameters
 * (0 while closed); the state is 1 while the camera is open, else 0. A capture goes as the
 * engine's does: the shutter hook, then a still JPEG of the picture size handed to the engine's
 * ImageCapturer, whose render task (run by CoreImpl.onUpdate) ShadowImageCapturer serves.
 */
package com.velnenor.host;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;

@Implements(className = "com.velnenor.areffect.NativeBridge", isInAndroidSdk = false)
public class ShadowNativeBridge {

    static final class Engine extends HostEngine {
        Object capturer; // com.velnenor.areffect.ImageCapturer
        String picturePath;
        int cameraFrames;
    }

    private static final Map<Integer, Engine> sEngines = new HashMap<>();
    private static int sNextHandle = 1;

    @Resetter
    public static void reset() {
        sEngines.clear();
        sNextHandle = 1;
    }

    static Engine engine(int handle) {
        return sEngines.get(handle);
    }

    /** Calls one of NativeBridge's static hooks, as the engine calls back into Java. */
    static Object callHook(String name, ClassParameter<?>... args) {
        return ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(ShadowNativeBridge.class.getClassLoader(),
                        "com.velnenor.areffect.NativeBridge"), name, args);
    }

    @Implementation
    protected int nativeCreate(Context context, int cameraFlags) {
        int handle = sNextHandle++;
        Engine engine = new Engine();
        engine.capturer = ReflectionHelpers.callConstructor(
                ReflectionHelpers.loadClass(ShadowNativeBridge.class.getClassLoader(),
                        "com.velnenor.areffect.ImageCapturer"),
                ClassParameter.from(int.class, handle), ClassParameter.from(Context.class, context),
                ClassParameter.from(android.opengl.GLSurfaceView.class, null));
        sEngines.put(handle, engine);
        return handle;
    }

    @Implementation
    protected void nativeDestroy(int handle) {
        Engine engine = sEngines.remove(handle);
        if (engine != null) {
            engine.release();
            ReflectionHelpers.callInstanceMethod(engine.capturer, "destroy");
        }
    }

    @Implementation
    protected void nativeResume(int handle, SurfaceView glView) {
        sEngines.get(handle).resume();
    }

    @Implementation
    protected void nativePause(int handle) {
        sEngines.get(handle).release();
    }

    @Implementation
    protected void nativeSetUseFrontCamera(int handle, boolean useFrontCamera) {
        sEngines.get(handle).front = useFrontCamera;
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
    protected int nativeGetDeviceOrientation(int handle) {
        return (Integer) ReflectionHelpers.callInstanceMethod(sEngines.get(handle).capturer,
                "getDeviceOrientation");
    }

    @Implementation
    protected void nativeDrawFrame(int handle) {
        Engine engine = sEngines.get(handle);
        if (engine.camera != null) {
            engine.cameraFrames++;
        }
    }

    @Implementation
    protected int nativeCameraFrameCount(int handle) {
        return sEngines.get(handle).cameraFrames;
    }

    @Implementation
    protected int nativeState(int handle) {
        return sEngines.get(handle).camera != null ? 1 : 0;
    }

    /** Recognition starts over: the frames seen so far no longer count. */
    @Implementation
    protected void nativeResetRecognition(int handle) {
        sEngines.get(handle).cameraFrames = 0;
    }

    /** Recording starts (1) only while the camera is open; its end needs nothing here. */
    @Implementation
    protected int nativeOnStartVideoRecording(int handle) {
        return sEngines.get(handle).camera != null ? 1 : 0;
    }

    /**
     * Shutter, then the still: a JPEG of the camera's picture size goes to the ImageCapturer,
     * which queues the render task for the next CoreImpl.onUpdate.
     */
    @Implementation
    protected void nativeTakePicture(int handle, String path) {
        Engine engine = sEngines.get(handle);
        if (engine.camera == null) {
            return;
        }
        engine.picturePath = path;
        callHook("onShutter");
        ReflectionHelpers.callInstanceMethod(engine.capturer, "onShutter");
        ReflectionHelpers.callInstanceMethod(engine.capturer, "playShutterSound");

        Camera.Size size = HostCamera.pictureSize(engine.camera);
        ReflectionHelpers.callInstanceMethod(engine.capturer, "onStillImage",
                ClassParameter.from(byte[].class, HostCamera.jpeg(size.width, size.height)));
    }
}
