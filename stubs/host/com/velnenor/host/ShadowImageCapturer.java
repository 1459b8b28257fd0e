/*
 * Host stand-in for the native half of com.velnenor.areffect.ImageCapturer (part of the AR Effect
 * Engine stand-in, see ShadowNativeBridge). Rendering to the picture calls the Java frame hooks at
 * the picture size (prepare, draw, finished), then hands the picture to savePicture with the
 * camera's orientation; finishing reports the saved path through NativeBridge.onPictureTaken.
 */
package com.velnenor.host;

import android.graphics.Bitmap;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "com.velnenor.areffect.ImageCapturer", isInAndroidSdk = false)
public class ShadowImageCapturer {

    @Implementation
    protected static void nativeRenderToPicture(int nativeHandle, Bitmap image, byte[] jpegData,
            boolean rotate) {
        ShadowNativeBridge.Engine engine = ShadowNativeBridge.engine(nativeHandle);
        ShadowNativeBridge.callHook("onPrepareFrame", ClassParameter.from(int.class, image.getWidth()),
                ClassParameter.from(int.class, image.getHeight()));
        ShadowNativeBridge.callHook("onDrawFrame");
        ShadowNativeBridge.callHook("onDrawFinished");

        Camera.CameraInfo info = new Camera.CameraInfo();
        int facing = engine.front ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK;
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                break;
            }
        }
        ReflectionHelpers.callInstanceMethod(engine.capturer, "savePicture",
                ClassParameter.from(String.class, engine.picturePath),
                ClassParameter.from(Bitmap.class, image.copy(Bitmap.Config.ARGB_8888, false)),
                ClassParameter.from(byte[].class, null),
                ClassParameter.from(int.class, rotate ? info.orientation : 0));
    }

    @Implementation
    protected static void nativeFinishTakePicture(int nativeHandle) {
        ShadowNativeBridge.Engine engine = ShadowNativeBridge.engine(nativeHandle);
        String path = engine.picturePath;
        engine.picturePath = null;
        ShadowNativeBridge.callHook("onPictureTaken", ClassParameter.from(String.class, path));
    }
}
