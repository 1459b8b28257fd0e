/*
 * Tests the guide and option-menu dialogs, drawing of what is left after they close, and the order
 * in which Back closes layers. Real view animations are turned on for this class so that pixel
 * checks see what a fade leaves behind. Each interaction goes through tap or back, both of which
 * then call runDrawing so the window is drawn frame by frame while animations run. tap also waits
 * for the UI lock to clear and checks the control is shown, and dialogTitle tells whether a dialog
 * is open.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowView;

/** The guide button, the option menu's terms and license dialogs, and what Back closes. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private ARfunApp mApp;
    /**
     * The popup container the dialogs and the palette are added to, looked up once per test.
     */
    private ViewGroup mPopup;

    @Before
    public void setUp() {
        // Animations run as on a device, so what a fade leaves behind is drawn as it is.
        ShadowView.setUseRealViewAnimations(true);
        HostSetup.install();
        mApp = HostSetup.startApp(true);
        HostSetup.runUntilReady();
        mPopup = mApp.findViewById(R.id.popup_container);
    }

    @After
    public void tearDown() {
        // Robolectric keeps the setting for the next test class; the others run as it runs them.
        ShadowView.setUseRealViewAnimations(false);
    }

    /** Taps a control once the UI takes input again, as a user waits for it. */
    private void tap(int id) {
        // Waits up to 2 s for the UI lock to clear; a timeout is not failed here, so a
        // still-locked UI shows up as a failed assertion later.
        HostSetup.runUntil(() -> !Util.isUiLocked(), 2000);
        View view = mApp.findViewById(id);
        // The resource entry name is the failure message, naming the control that was not on
        // screen.
        assertTrue(mApp.getResources().getResourceEntryName(id), view.isShown());
        view.performClick();
        runDrawing();
    }

    private void back() {
        mApp.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Both down and up are sent, as the app may act on either.
        mApp.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        runDrawing();
    }

    /** Runs half a second while the display draws the window each frame. */
    private void runDrawing() {
        // Steps of 16 ms from 0 to 496, so 32 drawn frames and 512 ms of run time.
        for (int t = 0; t < 500; t += 16) {
            HostSetup.drawWindow(mApp);
            HostSetup.runFor(16);
        }
    }

    private String dialogTitle() {
        TextView title = mPopup.findViewById(R.id.dialog_title);
        // Null when there is no title view or it is hidden, so a closed dialog and one fading away
        // hidden both read as none.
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

        // The palette opened after the dialog is drawn over the screen, not faded out with it.
        tap(R.id.menu_btn);
        View item = mPopup.findViewWithTag("mi0");
        int[] at = new int[2];
        item.getLocationInWindow(at);
        at[0] += item.getWidth() / 2;
        at[1] += item.getHeight() / 2;
        // The pixel at the centre of the first palette item while the palette is open.
        int shown = HostSetup.drawWindow(mApp).getPixel(at[0], at[1]);
        back();
        // After Back closes the palette the same pixel must change, proving the palette itself had
        // been drawn there.
        assertNotEquals(HostSetup.drawWindow(mApp).getPixel(at[0], at[1]), shown);

        // A dialog that the closing one's callback opens stays, and Back closes it.
        new ErrorDialog(mApp, R.string.guide_title, R.layout.custom_guide_dialog,
                ErrorDialog.TYPE_GUIDE, new ErrorDialog.OnCloseDialogListener() {
                    @Override
                    public void onClose() {
                        new ErrorDialog(mApp, R.string.guide_title, R.layout.custom_guide_dialog,
                                ErrorDialog.TYPE_GUIDE);
                    }

                    @Override
                    public void onAccept() {
                    }
                });
        tap(R.id.button);
        assertEquals(mApp.getString(R.string.guide_title), dialogTitle());
        back();
        assertNull(dialogTitle());
    }

    @Test
    public void optionMenuOpensTheTermsAndTheLicense() {
        tap(R.id.menu);
        assertTrue(mPopup.findViewById(R.id.terms_btn).isShown());
        tap(R.id.terms_btn);
        assertEquals(mApp.getString(R.string.terms_title), dialogTitle());
        // The terms dialog opened from the menu has no license button; the license is reached
        // through the menu's own button.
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
        // Back with both recording and the palette open closes only the palette and leaves
        // recording running.
        back();
        assertNull(mPopup.findViewWithTag("mi0"));
        assertTrue(mApp.isRecording());
        // The second Back stops recording but does not leave the app.
        back();
        assertFalse(mApp.isRecording());
        assertFalse(mApp.isFinishing());
        // The wait lets the stop finish before the final Back, which then finishes the activity.
        HostSetup.runFor(1000);
        back();
        assertTrue(mApp.isFinishing());
    }
}
