/*
 * Tests the first start of the app: a terms dialog that must be accepted before the guide and the
 * camera appear, and what a decline or Back does. Each start builds the activity through
 * Robolectric with whatever the shared preferences already hold, so a later start in the same test
 * sees the saved TermsConfirmed value. Every controller started is kept in mStarted and torn down
 * afterwards, unless a test has already removed and destroyed it.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.velnenor.androidapp.cameraaddon.arfun.ARfunApp;
import com.velnenor.androidapp.cameraaddon.arfun.R;
import com.velnenor.host.HostSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** First run of a non-system install: the terms dialog, then the guide; a later start. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    /**
     * Controllers started and not yet destroyed; tearDown pauses, stops and destroys each one left
     * here.
     */
    private final List<ActivityController<ARfunApp>> mStarted = new ArrayList<>();

    @Before
    public void setUp() {
        HostSetup.install();
    }

    @After
    public void tearDown() {
        for (ActivityController<ARfunApp> c : mStarted) {
            c.pause().stop().destroy();
        }
    }

    /** Starts the app as the launcher does, with whatever the preferences hold. */
    private ARfunApp start() {
        // setup() takes the activity through create, start and resume, as a launch would.
        ActivityController<ARfunApp> c = Robolectric.buildActivity(ARfunApp.class).setup();
        mStarted.add(c);
        HostSetup.runFor(300);
        return c.get();
    }

    private static String title(ARfunApp app) {
        TextView title = app.findViewById(R.id.popup_container).findViewById(R.id.dialog_title);
        // Unlike a check of visibility, this treats any title view in the popup as an open dialog
        // and returns its text.
        return title == null ? null : title.getText().toString();
    }

    private static int termsConfirmed(ARfunApp app) {
        // Reads the accepted flag from the default preferences; 0 when it was never written.
        return PreferenceManager.getDefaultSharedPreferences(app).getInt("TermsConfirmed", 0);
    }

    @Test
    public void acceptNeedsTheBoxThenOpensTheGuideAndALaterStartGoesToTheCamera() {
        ARfunApp app = start();
        assertEquals(app.getString(R.string.terms_title), title(app));
        assertFalse(app.findViewById(R.id.capture_btn).isShown());
        View accept = app.findViewById(R.id.button);
        View box = app.findViewById(R.id.termsCheckBox);
        View boxText = app.findViewById(R.id.termsCheckBoxText);
        assertFalse(accept.isEnabled());
        // The box and its text toggle the same state: box on, text off, text on, with Accept
        // enabled only while it is on.
        box.performClick();
        assertTrue(accept.isEnabled());
        boxText.performClick();
        assertFalse(accept.isEnabled());
        boxText.performClick();
        assertTrue(accept.isEnabled());

        accept.performClick();
        HostSetup.runFor(1000);
        // Accept writes 1 to the preference and then opens the guide.
        assertEquals(1, termsConfirmed(app));
        assertEquals(app.getString(R.string.guide_title), title(app));
        app.findViewById(R.id.popup_container).findViewById(R.id.button).performClick();
        HostSetup.runFor(1000);
        assertNull(title(app));
        assertTrue(app.findViewById(R.id.capture_btn).isShown());
        assertFalse(app.isFinishing());

        // Removing it before destroying keeps tearDown from destroying it a second time.
        mStarted.remove(0).pause().stop().destroy();
        ARfunApp later = start();
        HostSetup.runUntilReady();
        // With the terms already accepted, a later start opens no dialog and goes straight to the
        // camera controls.
        assertNull(title(later));
        assertTrue(later.findViewById(R.id.capture_btn).isShown());
    }

    @Test
    public void declineOrBackWithoutAcceptingFinishes() {
        ARfunApp app = start();
        app.findViewById(R.id.termsCheckBox).performClick();
        // Declining even with the box ticked finishes the activity and leaves the preference at 0.
        app.findViewById(R.id.button2).performClick();
        assertTrue(app.isFinishing());
        HostSetup.runFor(500);
        assertEquals(0, termsConfirmed(app));
        mStarted.remove(0).pause().stop().destroy();

        ARfunApp again = start();
        // Since nothing was saved, the next start shows the terms again.
        assertEquals(again.getString(R.string.terms_title), title(again));
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(again.isFinishing());
        HostSetup.runFor(500);
        assertEquals(0, termsConfirmed(again));
    }
}
