/*
 * Checks the analytics events the app sends for capture, effect choice, reset, face recognition
 * and flicks, reading them from the tracker's list of sent events. Each test starts the app with
 * no face in view, so the recognition event comes only once a test puts a face there. mSeen marks
 * how far the list has been consumed. newEventsPeek reads past that mark without moving it, while
 * newEvents moves it, so each assertion sees only what the step before it sent.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.google.analytics.tracking.android.EasyTracker;
import com.velnenor.androidapp.cameraaddon.arfun.ARfunApp;
import com.velnenor.androidapp.cameraaddon.arfun.R;
import com.velnenor.host.HostSetup;
import com.velnenor.host.ShadowSmartCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private ARfunApp mApp;
    /**
     * Index in the tracker's sent-event list up to which events are already consumed; both helpers
     * read from here on.
     */
    private int mSeen;

    @Before
    public void setUp() {
        HostSetup.install();
        ShadowSmartCore.setFaceInView(false);
        mApp = HostSetup.startApp(true);
        HostSetup.runUntilReady();
        // The loading animation fades out.
        HostSetup.runFor(1000);
        // Start-up events are counted as seen so that no test asserts on them.
        mSeen = EasyTracker.getTracker().getSentEvents().size();
    }

    /** Events sent since the last newEvents call, as logged. */
    private List<String> newEventsPeek() {
        List<String> all = EasyTracker.getTracker().getSentEvents();
        // A view into the tracker's live list, not a copy, so it is used right away.
        return all.subList(mSeen, all.size());
    }

    /** Events sent since the last call, without their custom dimensions. */
    private List<String> newEvents() {
        List<String> all = EasyTracker.getTracker().getSentEvents();
        List<String> events = new ArrayList<>();
        for (String event : all.subList(mSeen, all.size())) {
            // Keeps the text before the first space, dropping the custom dimensions; an event with
            // no space would make indexOf return -1 and substring throw.
            events.add(event.substring(0, event.indexOf(' ')));
        }
        // Moving the mark here means a second newEvents call with nothing sent returns an empty
        // list.
        mSeen = all.size();
        return events;
    }

    /**
     * Opens the palette and taps the item tagged "mi" plus the index, then waits for the app to
     * take input again, so the next assertion sees the events of the choice.
     */
    private void chooseAction(int item) {
        mApp.findViewById(R.id.menu_btn).performClick();
        ViewGroup popup = mApp.findViewById(R.id.popup_container);
        popup.findViewWithTag("mi" + item).performClick();
        HostSetup.runFor(1000);
        HostSetup.runUntilReady();
    }

    private void flick() {
        long t = SystemClock.uptimeMillis();
        // A touch that goes down at y 250 and up at y 150 within 50 ms, an upward swipe of 100
        // pixels.
        mApp.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 235, 250, 0));
        mApp.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 235, 150, 0));
    }

    @Test
    public void captureResetAndActionChoiceSendTheirEvents() {
        mApp.findViewById(R.id.capture_btn).performClick();
        // Capture sends its event a little later, so the test waits up to 3 s for any new event
        // before it reads.
        HostSetup.runUntil(() -> !newEventsPeek().isEmpty(), 3000);
        assertEquals(List.of("ui_action/take_picture/colorball/0"), newEvents());

        HostSetup.runUntilReady();
        chooseAction(1);
        assertEquals(List.of("ui_action/select_action/pie/0"), newEvents());

        mApp.findViewById(R.id.resetbtn_text).performClick();
        assertEquals(List.of("ui_action/select_reset/pie/0"), newEvents());
    }

    @Test
    public void recognitionAndFlicksAreReportedWithTheirAction() {
        ShadowSmartCore.setFaceInView(true);
        // Putting a face in view triggers recognition; the assertion fails if no event arrives
        // within 3 s.
        assertTrue(HostSetup.runUntil(() -> !newEventsPeek().isEmpty(), 3000));
        String recognized = newEventsPeek().get(0);
        assertTrue(recognized, recognized.startsWith("ui_action/activity_done/colorball/0 "));
        // One face, found on the rear camera.
        assertTrue(recognized, recognized.contains("5=1,") && recognized.contains("7=rear"));
        // Called only to move the mark past the recognition event.
        newEvents();

        flick();
        flick();
        // The flicks are counted and sent as one event when an action is chosen.
        chooseAction(0);
        assertEquals(List.of("ui_action/select_action/colorball/0",
                "ui_action/do_flick/colorball/2"), newEvents());
    }
}
