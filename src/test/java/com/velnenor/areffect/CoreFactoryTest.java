/*
 * Exercises CoreFactory.createCore and the CoreImpl it returns against a real Activity. Native
 * graphics mode gives real bitmap encoding and decoding, which the shutter test reads back.
 * createCore fills an InitParam whose event listener and callbacks all append to the seen list, so
 * tests compare the exact order of what reached the API. button() searches the activity's view
 * tree for the standard UI's buttons by text. The theme test installs a fake theme package whose
 * receivers answer the theme-info action; a wrapped context returns resources that serve THEMES as
 * XML resource 1.
 */
package com.velnenor.areffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velnenor.host.HostSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The engine side behind the key check: CoreFactory.createCore and what the core drives. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoreFactoryTest {
    /**
     * createPackageContext returns the wrapped theme resources only for this package name.
     */
    private static final String THEME_PKG = "com.example.theme";
    /**
     * Two themes: "Faces", which names no activity, and "Hats", which names
     * com.example.theme.Hats. createCore selects Faces by label, and Hats is the one that starts
     * an activity.
     */
    private static final String THEMES = "<themes><theme><label>Faces</label></theme>"
            + "<theme><label>Hats</label><activity-class-name>com.example.theme.Hats"
            + "</activity-class-name></theme></themes>";

    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private final List<String> seen = new ArrayList<>();
    private Application app;
    private ActivityController<Activity> controller;

    @Before
    public void setUp() {
        HostSetup.install();
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(Activity.class).setup();
    }

    /**
     * Mode HFG, label "Faces" and core version 2, the same number getCoreVersion reports.
     */
    private Core createCore(Context coreContext) {
        ArEffectClient.InitParam param = new ArEffectClient.InitParam();
        param.mActivity = controller.get();
        param.mInitMode = ArEffectClient.InitMode.HFG;
        param.mLabel = "Faces";
        // Records only the event type's name, for example "CAMERA_CHANGED".
        param.setEventListener(event -> seen.add(event.mType.name()));
        param.setCaptureCallback(new ArEffectClient.CaptureCallback() {
            @Override
            public void onPrepareFrame(int width, int height) {
                seen.add("prepare " + width + "x" + height);
            }

            @Override
            public void onDrawFrame() {
                seen.add("draw");
            }

            @Override
            public void onDrawFinished() {
                seen.add("finished");
            }
        });
        param.setVideoRecordingCallback(new ArEffectClient.VideoRecordingCallback() {
            @Override
            public int onStartVideoRecording() {
                seen.add("start");
                return 7;
            }

            @Override
            public void onEndVideoRecording() {
                seen.add("end");
            }
        });
        return CoreFactory.createCore(coreContext, 2, param);
    }

    /**
     * Breadth-first search: the list grows while index i walks it, so every child of the decor
     * view is reached. Returns the first Button whose text equals the argument, or null when none
     * does.
     */
    private Button button(String text) {
        List<View> views = new ArrayList<>();
        views.add(controller.get().getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
                return (Button) view;
            }
            for (int j = 0; view instanceof ViewGroup && j < ((ViewGroup) view).getChildCount(); j++) {
                views.add(((ViewGroup) view).getChildAt(j));
            }
        }
        return null;
    }

    @Test
    public void createCoreRejectsBadArgumentsAndReportsVersion() {
        // Each row breaks one check: a null context, version 0, a null param, or a param that is
        // not an InitParam. fail() prints the row that was accepted.
        Object[][] cases = {
            {null, 2, new ArEffectClient.InitParam()},
            {app, 0, new ArEffectClient.InitParam()},
            {app, 2, null},
            {app, 2, new Object()},
        };
        for (Object[] c : cases) {
            try {
                CoreFactory.createCore((Context) c[0], (Integer) c[1], c[2]);
                fail(Arrays.toString(c));
            } catch (IllegalArgumentException expected) {
                // Refused.
            }
        }
        assertEquals(2, CoreFactory.getCoreVersion());
    }

    @Test
    public void withoutThemePermissionShowsDialogAndStaysInert() {
        PackageInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName());
        // An empty permission list on the app's own package makes the permission check fail.
        info.requestedPermissions = new String[0];
        CoreImpl core = (CoreImpl) createCore(app);
        HostSetup.runFor(100);

        assertEquals("Permission missing", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // State -1 and no Shutter button: the core stays inert and never builds its standard UI.
        assertEquals(-1, core.getState());
        assertNull(button("Shutter"));
    }

    @Test
    public void lifecycleResumesPausesAndDestroysTheEngine() {
        CoreImpl core = (CoreImpl) createCore(app);
        // As the asserts read, state 1 follows resume, 0 follows pause and -1 follows destroy.
        assertEquals(1, core.getState());
        controller.pause();
        assertEquals(0, core.getState());
        controller.resume();
        assertEquals(1, core.getState());
        controller.pause().stop().destroy();
        assertEquals(-1, core.getState());
    }

    @Test
    public void standardUiControlsReachTheApi() {
        Core core = createCore(app);
        // Two Camera clicks give two CAMERA_CHANGED events. Record and Stop reach the recording
        // callback as "start" and "end", not the event listener.
        button("Camera").performClick();
        button("Camera").performClick();
        button("Reset").performClick();
        button("Menu").performClick();
        button("Record").performClick();
        button("Stop").performClick();
        assertEquals(Arrays.asList("CAMERA_CHANGED", "CAMERA_CHANGED", "RESET",
                "MENU_BUTTON_PRESSED", "start", "end"), seen);

        core.setStandardUIEnabled(false);
        assertFalse(core.isStandardUIEnabled());
        // Disabling the standard UI sets the Shutter button's parent to GONE.
        assertEquals(View.GONE, ((View) button("Shutter").getParent()).getVisibility());
    }

    @Test
    public void shutterSavesJpegWithOrientationAndTellsTheListener() throws Exception {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Core core = createCore(app);
        // Held upright: the device's orientation is 0.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0, 9.81f, 0}).build());
        // The surface is 1920x1080, but the capture is expected to be prepared at 3264x2448, so
        // the saved size does not follow the surface.
        core.onSurfaceChanged(1920, 1080);

        button("Shutter").performClick();
        // The shutter stays disabled while a capture runs. onUpdate drives the capture, and 100 ms
        // lets the save finish and post a "Saved <path>" toast.
        assertFalse(button("Shutter").isEnabled());
        core.onUpdate();
        HostSetup.runFor(100);

        String path = ShadowToast.getTextOfLatestToast().substring("Saved ".length());
        assertTrue(button("Shutter").isEnabled());
        assertEquals(Arrays.asList("prepare 3264x2448", "draw", "finished"), seen);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        byte[] jpeg = Files.readAllBytes(Paths.get(path));
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        assertEquals(3264, bounds.outWidth);
        // The back camera is mounted at 90 degrees.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(path)
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, -1));

        // A picture that cannot be written still ends the capture: a file takes the folder's place.
        button("Shutter").performClick();
        core.onUpdate();
        File pictures = new File(path).getParentFile();
        // The files go first because File.delete does not remove a folder that still has contents.
        // Then an empty file is written at the folder's path.
        for (File file : pictures.listFiles()) {
            file.delete();
        }
        pictures.delete();
        Files.write(pictures.toPath(), new byte[0]);
        HostSetup.runFor(100);
        assertTrue(button("Shutter").isEnabled());
    }

    @Test
    public void themesComeFromThemePackageXmlAndChangeThemeStartsIt() throws Exception {
        installThemePackage();
        // Only the theme package gets the special resources; any other package falls through to
        // the normal lookup.
        createCore(new ContextWrapper(app) {
            @Override
            public Context createPackageContext(String packageName, int flags)
                    throws PackageManager.NameNotFoundException {
                return !THEME_PKG.equals(packageName) ? super.createPackageContext(packageName, flags)
                        : new ContextWrapper(app) {
                    @Override
                    public Resources getResources() {
                        return themeResources();
                    }
                };
            }
        });
        // The current theme appears as a bracketed button, "[Faces]", which is disabled.
        assertFalse(button("[Faces]").isEnabled());

        // Choosing Hats starts its activity and finishes the current one.
        button("Hats").performClick();
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("com.example.theme.Hats", started.getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }

    private void installThemePackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = THEME_PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = THEME_PKG;
        // Grants the theme package the required permissions.
        info.requestedPermissions = RequiredPermissions.PERMISSIONS;
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        ActivityInfo hats = new ActivityInfo();
        hats.packageName = THEME_PKG;
        hats.name = "com.example.theme.Hats";
        hats.applicationInfo = info.applicationInfo;
        info.activities = new ActivityInfo[] {hats};
        shadowOf(app.getPackageManager()).installPackage(info);

        Bundle meta = new Bundle();
        // The value 1 is the resource id that themeResources answers with THEMES.
        meta.putInt("com.velnenor.areffect.META_KEY_THEME_INFO_RES_ID", 1);
        addThemeReceiver(info.applicationInfo, ".ThemeInfo", meta);
        // A second receiver declares no meta-data, so it names no theme XML.
        addThemeReceiver(info.applicationInfo, ".Bare", null);
    }

    private void addThemeReceiver(ApplicationInfo appInfo, String name, Bundle meta) {
        ResolveInfo receiver = new ResolveInfo();
        receiver.activityInfo = new ActivityInfo();
        receiver.activityInfo.packageName = THEME_PKG;
        receiver.activityInfo.name = THEME_PKG + name;
        receiver.activityInfo.applicationInfo = appInfo;
        // The .Bare receiver passes null, so it has no meta-data.
        receiver.activityInfo.metaData = meta;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.velnenor.areffect.ACTION_THEME_INFO"), receiver);
    }

    /** The theme package's resources: their one XML is THEMES. */
    private Resources themeResources() {
        return new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration()) {
            @Override
            public XmlResourceParser getXml(int id) {
                // Only id 1 exists; any other id throws NotFoundException, as a missing resource
                // would.
                if (id != 1) {
                    throw new NotFoundException();
                }
                XmlPullParser parser = Xml.newPullParser();
                try {
                    parser.setInput(new StringReader(THEMES));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                // Forwards each call to the pull parser except close, which returns null because a
                // plain XmlPullParser has no close method to call.
                return (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {XmlResourceParser.class}, (proxy, method, args) ->
                                method.getName().equals("close") ? null : method.invoke(parser, args));
            }
        };
    }
}
