/*
 * Host stand-in: the camera side that the two native engines share (the app's AR core and the
 * library's engine). Resume opens the chosen camera through HostCamera, release closes it, and
 * the field of view comes from the open camera's parameters (0 while closed).
 */
package com.velnenor.host;

import android.hardware.Camera;

class HostEngine {
    boolean front;
    Camera camera;

    void resume() {
        if (camera == null) {
            camera = HostCamera.open(front);
        }
    }

    void release() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    float fieldOfViewY() {
        return HostCamera.fieldOfViewY(camera);
    }
}
