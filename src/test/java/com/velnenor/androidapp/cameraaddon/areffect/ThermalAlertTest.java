/*
 * Checks how the app reacts to thermal warnings from the system monitor, both as broadcasts that
 * arrive while it runs and as values it reads when it binds the monitor service at launch. Each
 * broadcast action is the shared prefix plus a suffix, and the main looper runs briefly afterwards
 * so the receiver can act. The timer tests read the time of the main looper's latest queued task
 * to tell whether a ten-minute expiry is pending. bindSysmon has to run before startApp so the
 * binding is in place when the app connects.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.sonyericsson.psm.sysmonservice.ISysmonService;
import com.velnenor.androidapp.cameraaddon.arfun.ARfunApp;
import com.velnenor.androidapp.cameraaddon.arfun.R;
import com.velnenor.host.HostSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ThermalAlertTest {

    /**
     * Shared action prefix; broadcast appends the suffix, so "HEATED_OVER_CRITICAL" becomes the
     * full action.
     */
    private static final String PSM = "com.sonyericsson.psm.action.CAMERA_";
    private static final String TIMEOUT_SEC = "com.sonyericsson.psm.extra.TIMEOUT_SEC";

    @Before
    public void setUp() {
        HostSetup.install();
    }

    /**
     * A null timeout leaves the extra out. The 100 ms run lets the receiver handle the intent, so
     * its toasts and posted tasks exist before the test asserts.
     */
    private static void broadcast(String action, Integer timeoutSec) {
        Intent intent = new Intent(PSM + action);
        if (timeoutSec != null) {
            intent.putExtra(TIMEOUT_SEC, timeoutSec);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        HostSetup.runFor(100);
    }

    /** Looper time, in ms from now, of the latest task queued on the main looper. */
    private static long lastQueuedIn() {
        // Subtracts the current uptime from the queued task's scheduled time. A task due 600000 ms
        // ahead reads a little under 600000 after the 100 ms runs, which is why the test compares
        // against 590000 and not exactly 600000.
        return shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis()
                - SystemClock.uptimeMillis();
    }

    @Test
    public void criticalHeatToastsAndFinishesHalfASecondLater() {
        ARfunApp app = HostSetup.startApp(true);
        broadcast("HEATED_OVER_CRITICAL", null);
        assertEquals(app.getString(R.string.error_thermal_text),
                ShadowToast.getTextOfLatestToast());
        // The toast is already shown, but finishing is expected only after another 500 ms of
        // looper time.
        assertFalse(app.isFinishing());
        HostSetup.runFor(500);
        assertTrue(app.isFinishing());
    }

    @Test
    public void lowTemperatureBurnTimersArmAndCancel() {
        ARfunApp app = HostSetup.startApp(true);
        // A one-second timer that is reset before it fires: after 2000 ms the app must still be
        // running.
        broadcast("LOW_TEMP_BURN_TIMER_SET", 1);
        broadcast("LOW_TEMP_BURN_TIMER_RESET", null);
        HostSetup.runFor(2000);
        assertFalse(app.isFinishing());

        // The fixed timer runs ten minutes: armed by the heat, dropped when it cools down.
        broadcast("HEATED_OVER_LOW_TEMP_BURN", null);
        // A value above 590000 shows that an expiry close to ten minutes away is queued. After
        // cooling down, a value below it shows that the expiry has left the queue.
        assertTrue(lastQueuedIn() > 590_000);
        broadcast("COOLED_DOWN_NORMAL", null);
        assertTrue(lastQueuedIn() < 590_000);

        // A later, longer timeout keeps the earlier expiry.
        broadcast("LOW_TEMP_BURN_TIMER_SET", 1);
        // The 600 s request comes after the 1 s one, and the test expects the 1 s expiry to stand,
        // so the app finishes with the thermal toast within 1500 ms.
        broadcast("LOW_TEMP_BURN_TIMER_SET", 600);
        HostSetup.runFor(1500);
        assertEquals(app.getString(R.string.error_thermal_text),
                ShadowToast.getTextOfLatestToast());
        assertTrue(app.isFinishing());
    }

    /** Binds the system monitor, reporting this camera level and low-temperature-burn timeout. */
    private static void bindSysmon(int level, int timeoutSec) {
        // Robolectric hands this stub to the app's bindService call for that component, so the app
        // reads the level and timeout from it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.sonyericsson.psm.sysmonservice",
                        "com.sonyericsson.psm.sysmonservice.SysmonService"),
                new ISysmonService.Stub() {
                    @Override
                    public int getThermalLevelForCamera() {
                        return level;
                    }

                    @Override
                    public int getCameraLowTempBurnTimeoutSec() {
                        return timeoutSec;
                    }
                });
    }

    @Test
    public void criticalLevelAtStartFinishesAtOnce() {
        // With level 604 the app is expected to finish during launch and show
        // error_thermal_toast_text, which is a different string from the one the broadcast case
        // shows.
        bindSysmon(604, 0);
        ARfunApp app = HostSetup.startApp(true);
        assertTrue(app.isFinishing());
        assertEquals(app.getString(R.string.error_thermal_toast_text),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timeoutReportedAtStartArmsTheTimer() {
        // Level 0 with a one-second timeout: the app is not finishing at launch, and it finishes
        // within 1500 ms, so a timeout reported at bind arms the same burn timer.
        bindSysmon(0, 1);
        ARfunApp app = HostSetup.startApp(true);
        assertFalse(app.isFinishing());
        HostSetup.runFor(1500);
        assertTrue(app.isFinishing());
    }
}
