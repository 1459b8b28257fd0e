/*
 * Operations the engine exposes to a standard UI: camera and theme switching, orientation and
 * field-of-view queries, still capture, video recording hooks, recreation with another init mode,
 * recognition reset, and registration of the capture listener and the visibility controller.
 */
package com.velnenor.areffect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;

import java.io.File;

public interface StandardUiApi {

    void changeCamera(int id);

    void changeTheme(int index);

    ThemeEntry getThemeEntry(int index);

    int getNumberOfThemes();

    int getCurrentThemeIndex();

    int getDeviceOrientation();

    float getFieldOfViewY();

    float getStillImageFieldOfViewY();

    String getTermsOfUse();

    String getEula();

    Context getCoreContext();

    Activity getActivity();

    void setupIntentParameters(Intent intent);

    int onStartVideoRecording();

    void onEndVideoRecording();

    void onMenuButtonPressed();

    void takePicture(File outputFile) ;

    Camera getCamera();

    int getCameraId();

    void recreate(ArEffectClient.InitMode mode);

    void resetRecognition();

    void setCaptureListener(CaptureListener captureListener);

    void setStandardUiVisibilityController(StandardUiVisibilityController controller);

    int getClientVersion();

    /**
     * A theme's label and icon as returned by getThemeEntry.
     */
    public static final class ThemeEntry {
        public String mLabel;
        public Drawable mIcon;
    }

    /**
     * NativeBridge forwards its onShutter and onPictureTaken calls here and drops the listener
     * after onPictureTaken.
     */
    public static interface CaptureListener {
        public void onShutter();
        public void onPictureTaken(String path);
    }

    /**
     * Lets the UI read and switch whether the standard UI is enabled.
     */
    public static interface StandardUiVisibilityController {
        public boolean isStandardUIEnabled();
        public void setStandardUIEnabled(boolean enabled);
    }
}
