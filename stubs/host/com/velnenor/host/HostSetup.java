/*
 * Host stand-in: prepares the Robolectric device the way the app finds a real phone, shared by the
 * start runner, the example and the tests. A back and a front camera, an accelerometer, external
 * storage mounted with room and a media store, the manifest's permissions granted as an install grants them, and the device's AVC
 * and AAC encoders registered with MediaCodec (they pass each input buffer through as its
 * encoded sample). As in a fresh process, no dialog of an earlier activity is left showing.
 * Robolectric's window has no valid surface, so nothing draws it: drawWindow stands in for the
 * display's frame.
 */
package com.velnenor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;

import com.velnenor.androidapp.cameraaddon.areffect.ErrorDialog;
import com.velnenor.androidapp.cameraaddon.areffect.Util;
import com.velnenor.androidapp.cameraaddon.arfun.ARfunApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public final class HostSetup {

    /** Free blocks of storage: 4 GiB at ShadowStatFs' block size. */
    public static final int FREE_BLOCKS = (int) ((4L << 30) / ShadowStatFs.BLOCK_SIZE);

    private HostSetup() {
    }

    public static void install() {
        ShadowSmartCore.reset();
        ShadowKmyRender.reset();
        HostCamera.setBusy(false);
        // The display refreshes on its own schedule: a view that asks for a frame gets it at the
        // next vsync on the looper's clock, rather than moving the clock itself.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Application app = RuntimeEnvironment.getApplication();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);

        shadowOf(app.getSystemService(SensorManager.class))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ReflectionHelpers.setStaticField(ErrorDialog.class, "sPopup", new WeakReference<>(null));
        HostMediaStore.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setFreeBlocks(FREE_BLOCKS);

        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                shadowOf(app).grantPermissions(info.requestedPermissions);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }

        ShadowMediaCodec.CodecConfig.Codec passThrough = (in, out) -> out.put(in);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, passThrough));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, passThrough));
    }

    /**
     * Starts ARfunApp as the launcher does, through create, start, resume and the first layout.
     * A returning user has accepted the terms and seen the guide; a fresh install has not.
     */
    public static ARfunApp startApp(boolean returningUser) {
        if (returningUser) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .edit().putInt("TermsConfirmed", 1).putInt("GuideShown", 1).commit();
        }
        ARfunApp app = Robolectric.buildActivity(ARfunApp.class).setup().get();
        runFor(100);
        return app;
    }

    /** Lets the main looper, and with it the GL frames, run for this much time. */
    public static void runFor(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the main looper in frame steps until the condition holds, for at most maxMillis of
     * looper time; says whether it held.
     */
    public static boolean runUntil(BooleanSupplier condition, long maxMillis) {
        for (long t = 0; t < maxMillis; t += ShadowDrivenGLSurfaceView.FRAME_MS) {
            if (condition.getAsBoolean()) {
                return true;
            }
            runFor(ShadowDrivenGLSurfaceView.FRAME_MS);
        }
        return condition.getAsBoolean();
    }

    /**
     * Runs until the renderer has loaded its scene and the UI takes input again, as a user waits
     * for the loading animation to end.
     */
    public static void runUntilReady() {
        if (!runUntil(() -> ShadowKmyRender.isLoaded() && !Util.isUiLocked(), 10000)) {
            throw new IllegalStateException("the app did not finish loading");
        }
    }

    /**
     * Draws the activity's window as the display does at each frame, at the looper's time, so that
     * view animations move on as they are drawn; returns the picture.
     */
    public static Bitmap drawWindow(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
        ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        return screen;
    }

    /** Sets the free space of external storage, in ShadowStatFs blocks. */
    public static void setFreeBlocks(int blocks) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), FREE_BLOCKS * 2,
                blocks, blocks);
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270;
        ShadowCamera.addCameraInfo(id, info);
    }
}
