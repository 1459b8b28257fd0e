/*
 * Tests the effects palette: the items tagged mi, the colour row tagged si, the first-use hints,
 * and the text box of the texting tool. Choices reach the renderer, and the tests read them back
 * from the shadow renderer's last recorded frame. openPalette waits for the UI lock to clear
 * before opening; choose taps an item, then runs half a second so the renderer receives the
 * change. The texting test switches the reported keyboard locale to check which input the box
 * accepts.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.androidapp.cameraaddon.arfun.ARfunApp;
import com.velnenor.androidapp.cameraaddon.arfun.R;
import com.velnenor.host.HostSetup;
import com.velnenor.host.ShadowKmyRender;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The effects palette: items, colours, hints and the text box of the texting tool. */
@RunWith(RobolectricTestRunner.class)
public class PaletteTest {

    private ARfunApp mApp;
    private ViewGroup mPopup;

    @Before
    public void setUp() {
        HostSetup.install();
        mApp = HostSetup.startApp(true);
        HostSetup.runUntilReady();
        mPopup = mApp.findViewById(R.id.popup_container);
    }

    private void openPalette() {
        // Up to 2 s for the UI lock to clear; the click that follows would otherwise be ignored.
        HostSetup.runUntil(() -> !Util.isUiLocked(), 2000);
        mApp.findViewById(R.id.menu_btn).performClick();
        HostSetup.runFor(300);
    }

    /** Taps a palette item (mi..) or colour (si..) and lets some frames run. */
    private ImageView choose(String tag) {
        ImageView item = mPopup.findViewWithTag(tag);
        assertTrue(tag, item.isShown());
        item.performClick();
        HostSetup.runFor(500);
        return item;
    }

    private String hintText() {
        TextView text = mPopup.findViewById(R.id.hint_text);
        return text == null || !text.isShown() ? null : text.getText().toString();
    }

    private Object menuIcon() {
        return ((ImageView) mApp.findViewById(R.id.menu_btn)).getDrawable();
    }

    @Test
    public void anItemClosesThePaletteAndSetsIconActionToolAndAFirstHint() {
        openPalette();
        ImageView fruits = choose("mi5");
        // The menu button takes the very drawable instance of the chosen item, so assertSame is
        // used.
        assertSame(fruits.getDrawable(), menuIcon());
        // The shadow renderer recorded action 7 and tool mode 0 for this item.
        assertEquals(7, ShadowKmyRender.lastFrame.action);
        assertEquals(0, ShadowKmyRender.lastFrame.toolMode);
        assertEquals(mApp.getString(R.string.action_flick_hint), hintText());

        openPalette();
        choose("mi5");
        // A second choice of the same item shows no hint; the hint comes only the first time.
        assertNull(hintText());
        // The palette closed when the item was chosen, so its items are no longer in the popup.
        assertNull(mPopup.findViewWithTag("mi0"));
        assertTrue(mApp.findViewById(R.id.resetbtn_text).isShown());
    }

    @Test
    public void theColourRowSetsThePenColourAndOnlyColourItemsShowIt() {
        openPalette();
        ImageView pen = choose("mi15");
        assertEquals(mApp.getString(R.string.action_draw_hint), hintText());
        assertEquals(2, ShadowKmyRender.lastFrame.toolMode);
        assertEquals(0, ShadowKmyRender.lastFrame.action);

        openPalette();
        // The colour row appears only while a colour-using item such as the pen is selected.
        assertTrue(mPopup.findViewById(R.id.subItemPallete).isShown());
        choose("si3");
        // Choosing a colour leaves the pen item shown, unlike an item, which closes the palette.
        assertTrue(pen.isShown());
        ShadowKmyRender.Frame frame = ShadowKmyRender.lastFrame;
        // The colour reaches the renderer as 113, 228 and 151 each divided by 255, checked within
        // 1e-6.
        assertEquals(113 / 255f, frame.red, 1e-6);
        assertEquals(228 / 255f, frame.green, 1e-6);
        assertEquals(151 / 255f, frame.blue, 1e-6);
        assertSame(pen.getDrawable(), menuIcon());

        choose("mi1");
        openPalette();
        // After choosing an item that does not use a colour, the row is hidden when the palette
        // opens again.
        assertFalse(mPopup.findViewById(R.id.subItemPallete).isShown());
    }

    @Test
    public void textingShowsTheTextBoxWhoseTextTheRendererReads() {
        EditText box = mApp.findViewById(R.id.editText);
        assertFalse(box.isShown());
        openPalette();
        choose("mi14");
        assertTrue(box.isShown());
        assertEquals(3, ShadowKmyRender.lastFrame.toolMode);
        // Before any typing the renderer gets a single space as its text.
        assertEquals(" ", ShadowKmyRender.lastFrame.text);

        box.performClick();
        keyboard("en_US");
        // commitText on a fresh input connection stands in for the keyboard typing into the box.
        box.onCreateInputConnection(new EditorInfo()).commitText("Hi", 1);
        HostSetup.runFor(200);
        assertEquals("Hi", ShadowKmyRender.lastFrame.text);

        keyboard("ar");
        // Under an Arabic keyboard the input is refused with a toast, and both the box and the
        // renderer keep "Hi".
        box.onCreateInputConnection(new EditorInfo()).commitText("x", 1);
        HostSetup.runFor(200);
        assertEquals(mApp.getString(R.string.error_unsupported_char_toast_text),
                ShadowToast.getTextOfLatestToast());
        assertEquals("Hi", box.getText().toString());
        assertEquals("Hi", ShadowKmyRender.lastFrame.text);

        openPalette();
        choose("mi0");
        // Picking another tool hides the text box again.
        assertFalse(box.isShown());
    }

    private void keyboard(String locale) {
        // Sets the current input-method subtype in Robolectric's shadow, which is the keyboard
        // locale the app then sees.
        InputMethodManager imm =
                (InputMethodManager) mApp.getSystemService(Context.INPUT_METHOD_SERVICE);
        shadowOf(imm).setCurrentInputMethodSubtype(new InputMethodSubtype
                .InputMethodSubtypeBuilder().setSubtypeLocale(locale).build());
    }
}
