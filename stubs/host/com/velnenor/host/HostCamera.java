/*
 * Host stand-in: the camera HAL as the engine stand-ins see it. Opens the back or front camera
 * through Robolectric's camera and fills in the parameters a device reports (picture sizes and
 * the vertical field of view); its pictures are plain grey JPEGs.
 */
package com.velnenor.host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

public final class HostCamera {

    private static boolean sBusy;

    private HostCamera() {
    }

    /** While busy, another app holds the cameras and every open fails, as on a device. */
    public static void setBusy(boolean busy) {
        sBusy = busy;
    }

    /** Opens the first camera with the given facing, or returns null when there is none. */
    public static Camera open(boolean front) {
        // A busy camera gives null here, whereas Camera.open throws a RuntimeException when
        // another process holds it.
        if (sBusy) {
            return null;
        }
        int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                Camera camera = Camera.open(id);
                Camera.Parameters params = camera.getParameters();
                params.set("picture-size-values", front
                        ? "1280x960,640x480" : "3264x2448,2048x1152,1280x960,640x480");
                params.set("picture-size", front ? "1280x960" : "3264x2448");
                params.set("vertical-view-angle", front ? "52.0" : "44.5");
                camera.setParameters(params);
                return camera;
            }
        }
        return null;
    }

    /** Vertical field of view in degrees, 0 while no camera is open. */
    public static float fieldOfViewY(Camera camera) {
        return camera == null ? 0f : camera.getParameters().getVerticalViewAngle();
    }

    public static Camera.Size pictureSize(Camera camera) {
        return camera.getParameters().getPictureSize();
    }

    /** A picture as the camera delivers it: a plain grey JPEG of the given size. */
    static byte[] jpeg(int width, int height) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        picture.recycle();
        return out.toByteArray();
    }
}
