package com.velnenor.androidapp.cameraaddon.areffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velnenor.androidapp.cameraaddon.arfun.ARfunApp;
import com.velnenor.androidapp.cameraaddon.arfun.R;
import com.velnenor.host.HostSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;

/** Turning the device: the accelerometer through ARfunApp's orientation listener. */
@RunWith(RobolectricTestRunner.class)
public class RotationTest {

    private ARfunApp mApp;
    private ViewGroup mPopup;
    private ShadowSensorManager mSensors;
    private Sensor mAccelerometer;

    @Before
    public void setUp() {
        HostSetup.install();
        // The phone's accelerometer, which the orientation listener reads.
        SensorManager sensors = RuntimeEnvironment.getApplication()
                .getSystemService(SensorManager.class);
        mAccelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensors = shadowOf(sensors);
        mApp = HostSetup.startApp(true);
        HostSetup.runUntilReady();
        mPopup = mApp.findViewById(R.id.popup_container);
    }

    /**
     * Holds the device at this angle (clockwise from upright, as OrientationEventListener
     * reports it): gravity falls on the accelerometer's x and y axes.
     */
    private void holdAt(int degrees) {
        // Turns the clockwise angle into gravity on x and y. At 0 degrees a is 90, giving x = 0
        // and y = g (upright). At 350 degrees a is -260, giving x ≈ 1.70 and y ≈ 9.66.
        double a = Math.toRadians(90 - degrees);
        float g = SensorManager.GRAVITY_EARTH;
        mSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(mAccelerometer)
                .setValues(new float[] {(float) (-g * Math.cos(a)), (float) (g * Math.sin(a)), 0f})
                .build());
        // Gives the listener's reaction time to reach the views before the caller asserts.
        HostSetup.runFor(200);
    }

    private void tap(int id) {
        // The wait result is not checked, so after 2000 ms the click goes ahead even if the UI is
        // still locked.
        HostSetup.runUntil(() -> !Util.isUiLocked(), 2000);
        mApp.findViewById(id).performClick();
        HostSetup.runFor(500);
    }

    private void assertControls(float degrees) {
        for (int id : new int[] {R.id.menu_btn, R.id.capture_btn, R.id.mode_btn, R.id.menu}) {
            // The message is the resource entry name, so a failure names the control that was not
            // turned.
            assertEquals(mApp.getResources().getResourceEntryName(id), degrees,
                    mApp.findViewById(id).getRotation(), 0f);
        }
    }

    /** The panel of the palette or option menu the popup container shows. */
    private View panel() {
        // Fails with a NullPointerException if the popup container is empty.
        return ((ViewGroup) mPopup.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void turningThePhoneRotatesTheControlsAndThePopups() {
        tap(R.id.menu_btn);
        mPopup.findViewWithTag("mi5").performClick();
        HostSetup.runFor(500);
        assertTrue(mPopup.findViewById(R.id.hint_container).isShown());
        // The host's display is a phone's turned 90 degrees (landscape), so holding the phone
        // upright, give or take a few degrees, turns the UI to portrait.
        holdAt(350);
        assertControls(270);
        assertEquals(270, mPopup.findViewById(R.id.hint_container).getRotation(), 0f);

        tap(R.id.menu_btn);
        assertEquals(270, panel().getRotation(), 0f);
        tap(R.id.menu);
        assertEquals(270, panel().getRotation(), 0f);
        tap(R.id.show_guide);
        View dialog = mPopup.getChildAt(0);
        assertEquals(270, dialog.getRotation(), 0f);
        LinearLayout guide = dialog.findViewById(R.id.layout);
        // Portrait lays the guide out vertically; at 0 degrees it is horizontal again.
        assertEquals(LinearLayout.VERTICAL, guide.getOrientation());

        // Between the two bands (40 + 90 and 310 + 90 degrees) the orientation is kept.
        holdAt(40);
        // 40 degrees falls between the bands, so the controls stay at 270.
        assertControls(270);
        holdAt(270);
        assertControls(0);
        assertEquals(0, dialog.getRotation(), 0f);
        assertEquals(LinearLayout.HORIZONTAL, guide.getOrientation());
        holdAt(310);
        assertControls(0);
        tap(R.id.button);
    }
}
