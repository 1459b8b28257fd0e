package com.velnenor.androidapp.cameraaddon.areffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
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

/** The guide button, the option menu's terms and license dialogs, and what Back closes. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private ARfunApp mApp;
    private ViewGroup mPopup;

    @Before
    public void setUp() {
        HostSetup.install();
        mApp = HostSetup.startApp(true);
        HostSetup.runUntilReady();
        mPopup = mApp.findViewById(R.id.popup_container);
    }

    /** Taps a control once the UI takes input again, as a user waits for it. */
    private void tap(int id) {
        HostSetup.runUntil(() -> !Util.isUiLocked(), 2000);
        View view = mApp.findViewById(id);
        assertTrue(mApp.getResources().getResourceEntryName(id), view.isShown());
        view.performClick();
        HostSetup.runFor(500);
    }

    private void back() {
        mApp.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mApp.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        HostSetup.runFor(500);
    }

    private String dialogTitle() {
        TextView title = mPopup.findViewById(R.id.dialog_title);
        return title == null || !title.isShown() ? null : title.getText().toString();
    }

    @Test
    public void guideButtonOpensTheGuideAndItsButtonClosesIt() {
        tap(R.id.show_guide);
        assertEquals(mApp.getString(R.string.guide_title), dialogTitle());
        assertNotNull(mPopup.findViewById(R.id.layout));
        assertFalse(mApp.findViewById(R.id.capture_btn).isShown());
        tap(R.id.button);
        assertNull(dialogTitle());
        assertTrue(mApp.findViewById(R.id.capture_btn).isShown());
        assertTrue(mApp.findViewById(R.id.mode_btn).isShown());
    }

    @Test
    public void optionMenuOpensTheTermsAndTheLicense() {
        tap(R.id.menu);
        assertTrue(mPopup.findViewById(R.id.terms_btn).isShown());
        tap(R.id.terms_btn);
        assertEquals(mApp.getString(R.string.terms_title), dialogTitle());
        assertNull(mPopup.findViewById(R.id.license_btn));
        assertFalse(mApp.findViewById(R.id.capture_btn).isShown());
        tap(R.id.button);
        assertNull(dialogTitle());
        assertTrue(mApp.findViewById(R.id.capture_btn).isShown());

        tap(R.id.menu);
        tap(R.id.license_btn);
        assertEquals(mApp.getString(R.string.license_title), dialogTitle());
        tap(R.id.button);
        assertNull(dialogTitle());
        assertTrue(mApp.findViewById(R.id.capture_btn).isShown());
    }

    @Test
    public void backClosesTheTopLayerFirst() {
        tap(R.id.show_guide);
        back();
        assertNull(dialogTitle());
        assertTrue(mApp.findViewById(R.id.capture_btn).isShown());

        tap(R.id.menu);
        back();
        assertNull(mPopup.findViewById(R.id.terms_btn));

        tap(R.id.record_btn);
        assertTrue(mApp.isRecording());
        tap(R.id.menu_btn);
        assertTrue(mPopup.findViewWithTag("mi0").isShown());
        back();
        assertNull(mPopup.findViewWithTag("mi0"));
        assertTrue(mApp.isRecording());
        back();
        assertFalse(mApp.isRecording());
        assertFalse(mApp.isFinishing());
        HostSetup.runFor(1000);
        back();
        assertTrue(mApp.isFinishing());
    }
}
