package com.velnenor.areffect;

import android.app.Activity;

/**
 * The API set for applications to use AR Effect.
 *
 * This will be instantiated via {@link ArEffectClientFactory#createClient(InitParam)}.
 */
public interface ArEffectClient {

    /**
     * The parameters passed to {@link ArEffectClientFactory#createClient(InitParam)}.
     */
    public final class InitParam {
        // Reflection-based implementation depends on these names.

        /** The instance of host activity. */
        public Activity mActivity;

        /** The initialize mode. */
        public InitMode mInitMode;

        /** The terms of use text. */
        @Deprecated
        public String mTermsOfUse;

        /** The EULA text. */
        @Deprecated
        public String mEula;

        /** The application's label. */
        public String mLabel;

        /** The callback for capture. */
        public CaptureCallback mCaptureCallback;

        /** The listener for event. */
        public EventListener mEventListener;

        /** The callback for video recording. */
        public VideoRecordingCallback mVideoRecordingCallback;

        /**
         * Sets the callback for capture.
         *
         * @param callback
         *            the callback to set.
         */
        public void setCaptureCallback(CaptureCallback callback) {
            // Stored as is; CoreImpl reads this field by name and wraps it only when it is
            // non-null.
            mCaptureCallback = callback;
        }

        /**
         * Sets the listener for event.
         *
         * @param listener
         *            the listener to set.
         */
        public void setEventListener(EventListener listener) {
            // A null listener means dispatched events are dropped rather than delivered.
            mEventListener = listener;
        }

        /**
         * Sets the callback for video recording.
         *
         * @param callback
         *            the callback to set.
         */
        public void setVideoRecordingCallback(VideoRecordingCallback callback) {
            // When left null, CoreImpl records 0 as the last recording result instead of calling
            // back.
            mVideoRecordingCallback = callback;
        }
    }

    /**
     * The initialize mode set in {@link InitParam#mInitMode}.
     */
    public enum InitMode {
        /**
         * Captures for horizontal usage.
         */
        HFG,

        /**
         * Captures for vertical usage.
         */
        VFG,
    }

    /** The callback for capture. */
    public interface CaptureCallback {

        /**
         * The callback called just before it's about to draw one frame.
         *
         * @param width
         *            the surface width.
         * @param height
         *            the surface height.
         */
        void onPrepareFrame(int width, int height);

        /**
         * The callback called every drawing of a frame.
         */
        void onDrawFrame();

        /**
         * The callback called when it ended drawing of a frame.
         */
        void onDrawFinished();
    }

    /** The callback for video recording. */
    public interface VideoRecordingCallback {

        /**
         * The callback called when it's about to start video recording.
         *
         * @return a value kept by the implementation for the recording.
         */
        int onStartVideoRecording();

        /**
         * The callback called when it ended video recording.
         */
        void onEndVideoRecording();
    }

    /** The listener for event. */
    public interface EventListener {

        /**
         * Notifies an {@link Event} occurred.
         *
         * @param event
         *            occurred event.
         */
        void onEvent(Event event);
    }

    /** The event give notice of an internal event occurred. */
    public final class Event {

        /**
         * The types of events. Do not add to nor modify this enum as this is
         * passed to the reflection-based implementation.
         */
        public enum Type {

            /**
             * Occurred when the recognition reset was requested.
             */
            RESET,

            /**
             * Occurred when the active camera was changed.
             */
            CAMERA_CHANGED,

            /**
             * Occurred when menu button was pressed.
             */
            MENU_BUTTON_PRESSED,
        }

        /** The type of this event. */
        public Type mType;
    }

    /**
     * Calls when the surface is created and when it was re-created (after
     * {@link #onDestroySurface()} was called).
     */
    public void onSurfaceCreated();

    /**
     * You have to call this when the surface (new) size changed, including its
     * first uprising via {@link #onSurfaceCreated()}.
     *
     * @param width
     *            Must be >0.
     * @param height
     *            Must be >0.
     */
    public void onSurfaceChanged(int width, int height);

    /**
     * You have to call this at every update. !Be careful,
     * This may be called when the surface isn't created yet or destroyed!
     */
    public void onUpdate();

    /**
     * Calls when starting to draw a frame.
     */
    public void onDrawFrame();

    /**
     * Calls when ending to draw a frame.
     */
    public void onEndDrawFrame();

    /**
     * Records audio for video recording.
     *
     * @param audioBufAddr
     *            The address of audio buffer. Must not be 0.
     * @param audioBufSize
     *            Must be >0.
     * @param numChannels
     *            The number of channels. Must be >0.
     */
    public void onRecordAudio(int audioBufAddr, int audioBufSize, int numChannels);

    /**
     * Releases camera and close the surface. Needs to call
     * {@link #onSurfaceCreated()} with returning.
     */
    public void onDestroySurface();

    /**
     * Retrieves the current recognition data.
     *
     * @param statusBufAddr The address to store the retrieved data.
     */
    public void getStatus(int statusBufAddr);

    /**
     * Returns whether or not the standard UI is enabled at the time. By default,
     * the standard UI is enabled.
     *
     * @return TRUE if enabled, otherwise FALSE.
     */
    public boolean isStandardUIEnabled();

    /**
     * Sets whether or not the standard UI is enabled. Default is TRUE.
     *
     * @param enable
     *            TRUE means it's enabled. FALSE means it's not.
     */
    public void setStandardUIEnabled(boolean enable);
}
