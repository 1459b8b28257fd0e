/*
 * Tests the camera controls: switching between rear and front cameras, the switch when there is no
 * front camera, the lost-face prompt with the scene reload that follows a reset, and the target
 * toggle. Each test calls start, which launches the app and closes the effect hint before any
 * control is tapped. Camera choice is read from Robolectric's camera shadow, and what the renderer
 * got is read from the last frame the shadow renderer recorded.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velnenor.androidapp.cameraaddon.arfun.ARfunApp;
import com.velnenor.androidapp.cameraaddon.arfun.R;
import com.velnenor.host.HostSetup;
import com.velnenor.host.ShadowKmyRender;
import com.velnenor.host.ShadowSmartCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraControlsTest {

    private ARfunApp mApp;

    @Before
    public void setUp() {
        HostSetup.install();
    }

    private void start() {
        mApp = HostSetup.startApp(true);
        HostSetup.runUntilReady();
        // Each start shows the hint of the selected effect; a touch closes it.
        ViewGroup popup = mApp.findViewById(R.id.popup_container);
        // Only a down event is sent; the hint closes on it, and half a second lets its removal
        // finish before the popup is checked to be empty.
        popup.getChildAt(0).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        HostSetup.runFor(500);
        assertEquals(0, popup.getChildCount());
    }

    private void click(int id) {
        mApp.findViewById(id).performClick();
        // A short run and then a wait for readiness let a camera reopen finish before the test
        // asserts.
        HostSetup.runFor(100);
        HostSetup.runUntilReady();
    }

    @Test
    public void switchOpensTheFrontCameraAndHidesTargetAndReset() {
        start();
        click(R.id.cam_switch);
        // Id 1 is opened after the first switch and id 0 after the second, so the test expects the
        // front camera as 1 and the rear one as 0.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertFalse(mApp.findViewById(R.id.showTarget).isShown());
        assertFalse(mApp.findViewById(R.id.reset_btn).isShown());
        click(R.id.cam_switch);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(mApp.findViewById(R.id.showTarget).isShown());
        assertTrue(mApp.findViewById(R.id.reset_btn).isShown());
    }

    @Test
    public void switchIsInertWithoutAFrontCamera() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, false);
        start();
        View camSwitch = mApp.findViewById(R.id.cam_switch);
        // With the front-camera feature off the switch is fully transparent, and the click after
        // it leaves the rear camera open.
        assertEquals(0f, camSwitch.getAlpha(), 0f);
        click(R.id.cam_switch);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(mApp.findViewById(R.id.showTarget).isShown());
    }

    @Test
    public void lostFaceBringsThePromptAndResetReloadsTheScene() {
        start();
        View prompt = mApp.findViewById(R.id.alert_container);
        // Lets the face found at start settle before it is taken away.
        HostSetup.runFor(500);
        ShadowSmartCore.setFaceInView(false);
        // The prompt waits for more than 30 lost frames.
        HostSetup.runFor(20 * 33);
        assertFalse(prompt.isShown());
        assertTrue(HostSetup.runUntil(prompt::isShown, 1000));
        mApp.findViewById(R.id.recognize_btn).performClick();
        assertFalse(prompt.isShown());

        ShadowSmartCore.setFaceInView(true);
        mApp.findViewById(R.id.resetbtn_text).performClick();
        // One frame of about 33 ms, enough for the renderer to receive the reload flag.
        HostSetup.runFor(33);
        assertTrue(ShadowKmyRender.lastFrame.reloadScene);
        // The flag must clear within a second, showing the reload request was consumed rather than
        // left set on every frame.
        assertTrue(HostSetup.runUntil(() -> !ShadowKmyRender.lastFrame.reloadScene, 1000));
        // The reload finalizes the scene and loads it again.
        HostSetup.runFor(1000);
        HostSetup.runUntilReady();
    }

    @Test
    public void targetButtonTogglesIconAndRenderer() {
        start();
        ImageView target = mApp.findViewById(R.id.showTarget);
        click(R.id.showTarget);
        // The icon is checked by the resource it was loaded from, as the drawable objects cannot
        // be compared directly.
        assertEquals(R.drawable.cam_target_on_icn,
                shadowOf(target.getDrawable()).getCreatedFromResId());
        assertTrue(ShadowKmyRender.lastFrame.showTarget);
        click(R.id.showTarget);
        assertEquals(R.drawable.cam_target_off_icn,
                shadowOf(target.getDrawable()).getCreatedFromResId());
        assertFalse(ShadowKmyRender.lastFrame.showTarget);
    }
}
