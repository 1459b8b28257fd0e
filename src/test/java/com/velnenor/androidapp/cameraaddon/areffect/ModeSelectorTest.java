/*
 * Tests the mode selector, which replaces the main controls with a list holding the mode entry and
 * then a finish entry. openSelector opens it and checks the controls are hidden;
 * assertControlsShown checks the selector is gone and the controls are back. Choosing the mode or
 * pressing Back closes the selector and keeps the app running, while the finish entry ends it.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.androidapp.cameraaddon.arfun.ARfunApp;
import com.velnenor.androidapp.cameraaddon.arfun.R;
import com.velnenor.host.HostSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModeSelectorTest {

    private ARfunApp mApp;
    private ViewGroup mContainer;

    @Before
    public void setUp() {
        HostSetup.install();
        mApp = HostSetup.startApp(true);
        HostSetup.runUntilReady();
        mContainer = mApp.findViewById(R.id.modeselector_container);
    }

    /** Taps the mode button; returns the selector's entries (the mode, then finish). */
    private ViewGroup openSelector() {
        mApp.findViewById(R.id.mode_btn).performClick();
        // The selector is one child of the container holding the entries, which is what gets
        // returned.
        assertEquals(1, mContainer.getChildCount());
        assertFalse(mApp.findViewById(R.id.mode_btn).isShown());
        assertFalse(mApp.findViewById(R.id.capture_btn).isShown());
        assertFalse(mApp.findViewById(R.id.menu_btn).isShown());
        return (ViewGroup) mContainer.getChildAt(0);
    }

    private void assertControlsShown() {
        assertEquals(0, mContainer.getChildCount());
        for (int id : new int[] {R.id.mode_btn, R.id.capture_btn, R.id.menu_btn, R.id.record_btn}) {
            assertTrue(mApp.findViewById(id).isShown());
        }
    }

    @Test
    public void choosingAModeClosesTheSelectorAndFinishingItFinishes() {
        ViewGroup entries = openSelector();
        // The first entry shows the add-on's mode name, and choosing it only closes the selector.
        assertEquals(AddOnClient.MODE_NAME, ((TextView) entries.getChildAt(0)).getText());
        entries.getChildAt(0).performClick();
        assertControlsShown();
        assertFalse(mApp.isFinishing());

        // The second entry finishes the activity.
        openSelector().getChildAt(1).performClick();
        assertTrue(mApp.isFinishing());
    }

    @Test
    public void backClosesAnOpenSelectorBeforeLeaving() {
        openSelector();
        // Back while the selector is open closes it and does not finish the activity.
        mApp.onBackPressed();
        assertControlsShown();
        assertFalse(mApp.isFinishing());
    }
}
