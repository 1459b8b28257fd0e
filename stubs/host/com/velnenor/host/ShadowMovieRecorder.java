/*
 * Host stand-in for the engine's native side of
 * com.velnenor.androidapp.cameraaddon.areffect.MovieRecorder, which cannot be had here. On a
 * device nativeDrawReadyFrame draws the GL view's ready frame texture into the recorder's EGL
 * surface; here there is no GPU and no texture, so it draws nothing and only takes the frame
 * through FrameHandOver, marking it captured. The recorder then reads back Robolectric's no-op
 * glReadPixels, so the movie's frames are blank.
 */
package com.velnenor.host;

import com.velnenor.androidapp.cameraaddon.areffect.MovieRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = MovieRecorder.class, isInAndroidSdk = false)
public class ShadowMovieRecorder {

    @Resetter
    public static void reset() {
        FrameHandOver.reset();
    }

    @Implementation
    protected static boolean nativeDrawReadyFrame() {
        return FrameHandOver.capture();
    }
}
