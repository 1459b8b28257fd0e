/*
 * Launch-level checks of ARfunApp under HostSetup: a normal start, the progress shown while the
 * renderer loads, and three ways the camera stays closed (device policy, an active voice call and
 * a busy camera). ShadowSmartCore.getOpenCamera and ShadowKmyRender.isLoaded expose the camera and
 * renderer state. The policy flag, call state and HostCamera busy flag are set before startApp so
 * the app sees them during launch.
 */
package com.velnenor.androidapp.cameraaddon.arfun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.Camera;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import com.velnenor.androidapp.cameraaddon.areffect.WaveProgressBar;
import com.velnenor.host.HostCamera;
import com.velnenor.host.HostSetup;
import com.velnenor.host.ShadowKmyRender;
import com.velnenor.host.ShadowSmartCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ARfunAppTest {

    @Before
    public void setUp() {
        HostSetup.install();
    }

    @Test
    public void launchInflatesTheScreenAndOpensTheCamera() {
        ARfunApp app = HostSetup.startApp(true);
        // The four main controls must be visible right after launch.
        for (int id : new int[] {R.id.capture_btn, R.id.menu_btn, R.id.menu, R.id.mode_btn}) {
            assertTrue(app.findViewById(id).isShown());
        }
        Camera camera = ShadowSmartCore.getOpenCamera();
        assertNotNull(camera);
        // The back camera offers 3264x2448, 2048x1152, 1280x960 and 640x480.
        Camera.Size size = camera.getParameters().getPictureSize();
        // 2048x1152 is the only 16:9 size in that list; the other three are 4:3.
        assertEquals(2048, size.width);
        assertEquals(1152, size.height);
    }

    @Test
    public void progressShowsWhileTheRendererLoads() {
        ARfunApp app = HostSetup.startApp(true);
        ViewGroup progress = app.findViewById(R.id.progress_container);
        // Polls up to 3 s for a WaveProgressBar in the progress container while the renderer is
        // still unloaded.
        assertTrue(HostSetup.runUntil(() -> progress.getChildCount() > 0
                && progress.getChildAt(0) instanceof WaveProgressBar, 3000));
        assertFalse(ShadowKmyRender.isLoaded());
        HostSetup.runUntilReady();
        // The extra 1000 ms after ready gives time for the progress view to be removed, leaving
        // the container with zero children.
        HostSetup.runFor(1000);
        assertEquals(0, progress.getChildCount());
        assertTrue(app.findViewById(R.id.capture_btn).isShown());
    }

    @Test
    public void cameraDisabledByPolicyFinishes() {
        Context context = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(context, "Admin");
        // An active admin has to be registered before setCameraDisabled takes effect for it.
        shadowOf(dpm).setActiveAdmin(admin);
        dpm.setCameraDisabled(admin, true);
        ARfunApp app = HostSetup.startApp(true);
        assertTrue(app.isFinishing());
        assertEquals(app.getString(R.string.error_camera_toast_text),
                ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowSmartCore.getOpenCamera());
    }

    @Test
    public void voiceCallKeepsTheCameraClosedUntilOk() {
        Context context = RuntimeEnvironment.getApplication();
        // OFFHOOK reports a call in progress at launch.
        shadowOf(context.getSystemService(TelephonyManager.class))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        ARfunApp app = HostSetup.startApp(true);
        assertEquals(null, ShadowSmartCore.getOpenCamera());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.cam_strings_error_message_during_voice_call_txt),
                shadowOf(dialog).getMessage().toString());
        // Pressing OK on the voice-call dialog, plus 100 ms of looper time, is expected to finish
        // the app.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        HostSetup.runFor(100);
        assertTrue(app.isFinishing());
    }

    @Test
    public void cameraThatNeverOpensShowsTheErrorAndFinishes() {
        // Keeps the camera from opening for as long as the test runs.
        HostCamera.setBusy(true);
        ARfunApp app = HostSetup.startApp(true);
        // Ten tries, 500 ms apart.
        HostSetup.runFor(5000);
        assertTrue(app.isFinishing());
        assertEquals(app.getString(R.string.error_camera_text),
                ShadowToast.getTextOfLatestToast());
    }
}
