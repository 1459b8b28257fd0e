/*
 * Host stand-in for the engine's frame hand-over between the GL view and the movie recorder,
 * which lives in the native engine on a device. The GL thread marks each rendered frame ready
 * (devapp.MainActivity.nativeSetTextureReady, served by ShadowSmartCore) and, while recording,
 * polls isCaptured (nativeIsCaptured); the recorder takes the ready frame through
 * MovieRecorder.nativeDrawReadyFrame (served by ShadowMovieRecorder), which marks it captured.
 * No texture exists here, so nothing is drawn: only the flags move.
 */
package com.velnenor.host;

public final class FrameHandOver {

    private static boolean sReady;
    private static boolean sCaptured;
    private static int sCapturedCount;

    private FrameHandOver() {
    }

    /** GL thread: a new frame is rendered; it is not captured yet. */
    public static synchronized void textureReady() {
        sReady = true;
        sCaptured = false;
    }

    /** GL thread: whether the recorder has taken the last ready frame. */
    public static synchronized boolean isCaptured() {
        return sCaptured;
    }

    /**
     * Recorder: takes the ready frame and marks it captured; false, changing nothing, when no
     * frame is ready. Never waits, so the recorder's thread never blocks on the GL thread.
     */
    public static synchronized boolean capture() {
        if (!sReady) {
            return false;
        }
        sReady = false;
        sCaptured = true;
        sCapturedCount++;
        return true;
    }

    /** Frames the recorder has captured since the last reset. */
    public static synchronized int capturedCount() {
        return sCapturedCount;
    }

    public static synchronized void reset() {
        sReady = false;
        sCaptured = false;
        sCapturedCount = 0;
    }
}
