/*
 * Builds a popup palette with up to 20 main action icons (tags "mi0".."mi19") and a row of 7 sub
 * icons (tags "si0".."si6"), and turns taps into an action request for the listener. A main tap
 * stores the position, moves the focus rings, reloads the sub row for that item, calls apply() and
 * starts closing. A sub tap stores the colour or shape index, recolours the colour-capable main
 * icons and calls apply(), but leaves the palette open. apply() maps the selected position to a
 * (menu, sub) pair and sets the pen colour first for colour items. The popup view is inflated once
 * and reused, so both selections persist from one showMenu() and close() cycle to the next.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.drararel.kmy.KmyRender;
import com.velnenor.androidapp.cameraaddon.arfun.R;

public class ActionPalette {
    /**
     * Number of main icon tags the popup layout must provide. Each one is looked up and used
     * without a null check, so every tag up to this bound has to exist.
     */
    public static final int MAX_ITEM = 20;
    /**
     * Number of sub icon tags ("si0".."si6"). It also matches the seven colours handled in
     * setSubItem, setMainItem and setColor.
     */
    private static final int MAX_SUBITEM = 7;

    private MainActivity mContext;
    /**
     * Starts as landscape, so a first setOrientation call with landscape changes nothing and the
     * inflated rotation and margins stay as they are.
     */
    private int mNowOrientation = Configuration.ORIENTATION_LANDSCAPE;
    // Sub palette type per main item: 0 = none, 1 = colors, 2 = effect shapes
    private static int[] sSubItemType = new int[MAX_ITEM];
    static {
        // Only main items 0 and 13–17 get the colour row; these are the same indices that
        // setMainItem recolours and apply passes to setColor. Every other index keeps the array
        // default of 0, which hides the sub row. The array is static, so all instances share it.
        sSubItemType[0] = 1;
        sSubItemType[13] = 1;
        sSubItemType[14] = 1;
        sSubItemType[15] = 1;
        sSubItemType[16] = 1;
        sSubItemType[17] = 1;
    }

    /**
     * Indexed by mSelectedItem in getActionNameEn. Its 18 entries match mMaxAvailableItem, so
     * positions 18 and 19 never become selected and never index past the end.
     */
    private static final String[] ACTION_NAMES = new String[] {
        "colorball", "pie", "poo", "bucket", "weights", "fruits",
        "bomb", "darts", "snow", "fire", "stars", "hearts", "bubbles",
        "spray", "texting", "pen", "marker", "brush"
    };

    /**
     * Root of the inflated layout. It catches taps outside the icons and is the view added to and
     * removed from the parent.
     */
    private ViewGroup mPopup;
    /**
     * First child of the root. It holds all icon views and is the part that fades and rotates.
     */
    private LinearLayout mLayout;
    /**
     * Set by showMenu. close and forceClose use it only after checking that the popup is shown,
     * which requires showMenu to have attached it.
     */
    private FrameLayout mParent;
    OnMenuActionListener mListener;

    /**
     * True from the start of the fade-out until the posted removal runs. It blocks a second close
     * and makes isVisible report false during the animation.
     */
    private boolean mClosing;

    private int mSelectedItem = 0;
    private int mSelectedSubItem = 0;

    /**
     * Main taps at positions at or above this value are ignored, so the icons for positions 18 and
     * 19 do nothing.
     */
    private int mMaxAvailableItem = 18;
    /**
     * setSubItem sets this to the number of usable sub icons for the current main item: 0, 7 or 3.
     * Sub taps at or above it are ignored; for example, with a limit of 3, tapping "si5" does
     * nothing.
     */
    private int mMaxAvailableSubItem = 7;

    public ActionPalette(MainActivity context, OnMenuActionListener listener) {
        mContext = context;
        // createPopup reads mContext to get the inflater, so mContext must be set before this
        // call.
        mPopup = createPopup();
        mLayout = (LinearLayout)mPopup.getChildAt(0);

        // The click handlers created above read mListener only when tapped, so assigning it after
        // createPopup is enough.
        mListener = listener;
    }

    public void showMenu(FrameLayout parent) {
        mClosing = false;
        mParent = parent;
        // Removes whatever the parent held, so the popup becomes its only child.
        mParent.removeAllViews();
        mParent.addView( mPopup);
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.dialog_fade_in);
        mLayout.startAnimation(animation);

        // Restores the rings and the sub row from the stored selection, so a reopened palette
        // shows the previous choice.
        setSelectedItem(mSelectedItem, mSelectedSubItem);
        setSubItem(mSelectedItem);

    }

    /**
     * clearFocusRings() clears every ring first, so exactly one main ring (RING_MAIN) and one sub
     * ring (RING_SUB) remain afterwards.
     */
    private void setSelectedItem(final int selectedItem, final int selectedSubItem) {
        // Both views are looked up before the rings are cleared. A selection index with no
        // matching tag would throw at the setFocusRing calls below.
        PaletteImageView iv = (PaletteImageView) mLayout.findViewWithTag("mi" + selectedItem);
        PaletteImageView subIv = (PaletteImageView) mLayout.findViewWithTag("si" + selectedSubItem);
        clearFocusRings();
        iv.setFocusRing(PaletteImageView.RING_MAIN);
        subIv.setFocusRing(PaletteImageView.RING_SUB);
    }

    /**
     * Walks every tag, including main icons 18 and 19 that can't be selected, so no stale ring
     * survives.
     */
    private void clearFocusRings() {
        for (int i = 0; i < MAX_ITEM; i++) {
            PaletteImageView iv = (PaletteImageView) mLayout.findViewWithTag("mi" + i);
            iv.setFocusRing(PaletteImageView.RING_NONE);
        }

        for (int i = 0; i < MAX_SUBITEM; i++) {
            PaletteImageView iv = (PaletteImageView) mLayout.findViewWithTag("si" + i);
            iv.setFocusRing(PaletteImageView.RING_NONE);
        }

    }

    /**
     * Takes the sub (colour) index and swaps the icons of main items 0 and 13–17 to that colour's
     * variant, so the main row previews the chosen colour. Other main icons are untouched, and an
     * index outside 0–6 changes nothing. In this class it is called only from the sub tap handler,
     * so these icons keep their inflated look until a colour is picked.
     */
    protected void setMainItem(int selectedSubItem) {
        switch(selectedSubItem){
            case 0:
                ((PaletteImageView) mLayout.findViewWithTag("mi" + 0))
                        .setImageResource(R.drawable.icon_colorball_red);
                ((PaletteImageView) mLayout.findViewWithTag("mi" + 13))
                        .setImageResource(R.drawable.icon_spray_red);
                ((PaletteImageView) mLayout.findViewWithTag("mi"
                        + 14)).setImageResource(R.drawable.icon_texting_red);
                ((PaletteImageView) mLayout.findViewWithTag("mi" + 15))
                        .setImageResource(R.drawable.icon_pen_red);
                ((PaletteImageView) mLayout.findViewWithTag("mi"
                        + 16)).setImageResource(R.drawable.icon_marker_red);
                ((PaletteImageView) mLayout.findViewWithTag("mi" + 17))
                        .setImageResource(R.drawable.icon_brash_red);

                break;
            case 1:
                ((PaletteImageView) mLayout.findViewWithTag("mi" + 0))
                        .setImageResource(R.drawable.icon_colorball_pink);
                ((PaletteImageView) mLayout.findViewWithTag("mi" + 13))
                        .setImageResource(R.drawable.icon_spray_pink);
                ((PaletteImageView) mLayout.findViewWithTag("mi"
                        + 14)).setImageResource(R.drawable.icon_texting_pink);
                ((PaletteImageView) mLayout.findViewWithTag("mi" + 15))
                        .setImageResource(R.drawable.icon_pen_pink);
                ((PaletteImageView) mLayout.findViewWithTag("mi"
                        + 16)).setImageResource(R.drawable.icon_marker_pink);
                ((PaletteImageView) mLayout.findViewWithTag("mi" + 17))
                        .setImageResource(R.drawable.icon_brash_pink);
                break;
            case 2:
                ((PaletteImageView) mLayout.findViewWithTag("mi" + 0))
                        .setImageResource(R.drawable.icon_colorball_orange);
                ((PaletteImageView) mLayout.findViewWithTag("mi" + 13))
                        .setImageResource(R.drawable.icon_spray_yellow);
                ((PaletteImageView) mLayout.findViewWithTag("mi"
                        + 14)).setImageResource(R.drawable.icon_texting_yellow);
                ((PaletteImageView) mLayout.findViewWithTag("mi" + 15))
                        .setImageResource(R.drawable.icon_pen_yellow);
                ((PaletteImageView) mLayout.findViewWithTag("mi"
                        + 16)).setImageResource(R.drawable.icon_marker_yellow);
                ((PaletteImageView) mLayout.findViewWithTag("mi" + 17))
                        .setImageResource(R.drawable.icon_brash_yellow);
                break;
            case 3:
                ((PaletteImageView) mLayout.findViewWithTag("mi" + 0))
                        .setImageResource(R.drawable.icon_colorball_green);
                ((PaletteImageView) mLayout.findViewWithTag("mi" + 13))
                        .setImageResource(R.drawable.icon_spray_green);
                ((PaletteImageView) mLayout.findViewWithTag("mi"
                        + 14)).setImageResource(R.drawable.icon_texting_green);
                ((PaletteImageView) mLayout.findViewWithTag("mi" + 15))
                        .setImageResource(R.drawable.icon_pen_green);
                ((PaletteImageView) mLayout.findViewWithTag("mi"
                        + 16)).setImageResource(R.drawable.icon_marker_green);
                ((PaletteImageView) mLayout.findViewWithTag("mi" + 17))
                        .setImageResource(R.drawable.icon_brash_green);
                break;
            case 4:
                ((PaletteImageView) mLayout.findViewWithTag("mi" + 0))
                        .setImageResource(R.drawable.icon_colorball_blue);
                ((PaletteImageView) mLayout.findViewWithTag("mi" + 13))
                        .setImageResource(R.drawable.icon_spray_blue);
                ((PaletteImageView) mLayout.findViewWithTag("mi"
                        + 14)).setImageResource(R.drawable.icon_texting_blue);
                ((PaletteImageView) mLayout.findViewWithTag("mi" + 15))
                        .setImageResource(R.drawable.icon_pen_blue);
                ((PaletteImageView) mLayout.findViewWithTag("mi"
                        + 16)).setImageResource(R.drawable.icon_marker_blue);
                ((PaletteImageView) mLayout.findViewWithTag("mi" + 17))
                        .setImageResource(R.drawable.icon_brash_blue);
                break;
            case 5:
                ((PaletteImageView) mLayout.findViewWithTag("mi" + 0))
                        .setImageResource(R.drawable.icon_colorball_purple);
                ((PaletteImageView) mLayout.findViewWithTag("mi" + 13))
                        .setImageResource(R.drawable.icon_spray_purple);
                ((PaletteImageView) mLayout.findViewWithTag("mi"
                        + 14)).setImageResource(R.drawable.icon_texting_purple);
                ((PaletteImageView) mLayout.findViewWithTag("mi" + 15))
                        .setImageResource(R.drawable.icon_pen_purple);
                ((PaletteImageView) mLayout.findViewWithTag("mi"
                        + 16)).setImageResource(R.drawable.icon_marker_purple);
                ((PaletteImageView) mLayout.findViewWithTag("mi" + 17))
                        .setImageResource(R.drawable.icon_brash_purple);
                break;
            case 6:
                ((PaletteImageView) mLayout.findViewWithTag("mi" + 0))
                        .setImageResource(R.drawable.icon_colorball_black);
                ((PaletteImageView) mLayout.findViewWithTag("mi" + 13))
                        .setImageResource(R.drawable.icon_spray_black);
                ((PaletteImageView) mLayout.findViewWithTag("mi"
                        + 14)).setImageResource(R.drawable.icon_texting_black);
                ((PaletteImageView) mLayout.findViewWithTag("mi" + 15))
                        .setImageResource(R.drawable.icon_pen_black);
                ((PaletteImageView) mLayout.findViewWithTag("mi"
                        + 16)).setImageResource(R.drawable.icon_marker_black);
                ((PaletteImageView) mLayout.findViewWithTag("mi" + 17))
                        .setImageResource(R.drawable.icon_brash_black);
                break;

            default:
                break;
        }

    }

    /**
     * Shows or hides the sub row according to sSubItemType and sets mMaxAvailableSubItem to match.
     * Type 1 loads seven colour icons and allows all seven. Type 2 loads three shape icons, fills
     * the other four slots with the icon_brank image and allows only the first three. Type 0 hides
     * both the separator and the row and allows none. Any other type value leaves the row and the
     * limit unchanged.
     */
    private void setSubItem( int selectedItem) {
        switch (sSubItemType[selectedItem]) {
            case 0:
                mLayout.findViewById(R.id.subItemSep).setVisibility(View.GONE);
                mLayout.findViewById(R.id.subItemPallete).setVisibility(View.GONE);
                mMaxAvailableSubItem = 0;
                break;
            case 1:
                mLayout.findViewById(R.id.subItemSep).setVisibility(View.VISIBLE);
                mLayout.findViewById(R.id.subItemPallete).setVisibility(View.VISIBLE);
                ((PaletteImageView) mLayout.findViewWithTag("si" + 0))
                        .setImageResource(R.drawable.icon_red);
                ((PaletteImageView) mLayout.findViewWithTag("si" + 1))
                        .setImageResource(R.drawable.icon_pink);
                ((PaletteImageView) mLayout.findViewWithTag("si" + 2))
                        .setImageResource(R.drawable.icon_yellow);
                ((PaletteImageView) mLayout.findViewWithTag("si" + 3))
                        .setImageResource(R.drawable.icon_green);
                ((PaletteImageView) mLayout.findViewWithTag("si" + 4))
                        .setImageResource(R.drawable.icon_blue);
                ((PaletteImageView) mLayout.findViewWithTag("si" + 5))
                        .setImageResource(R.drawable.icon_purple);
                ((PaletteImageView) mLayout.findViewWithTag("si" + 6))
                        .setImageResource(R.drawable.icon_black);
                mMaxAvailableSubItem = 7;
                break;

            case 2:
                mLayout.findViewById(R.id.subItemSep).setVisibility(View.VISIBLE);
                mLayout.findViewById(R.id.subItemPallete).setVisibility(View.VISIBLE);
                ((PaletteImageView) mLayout.findViewWithTag("si" + 0))
                        .setImageResource(R.drawable.icon_star);
                ((PaletteImageView) mLayout.findViewWithTag("si" + 1))
                        .setImageResource(R.drawable.icon_heart);
                ((PaletteImageView) mLayout.findViewWithTag("si" + 2))
                        .setImageResource(R.drawable.icon_bubble);
                ((PaletteImageView) mLayout.findViewWithTag("si" + 3))
                        .setImageResource(R.drawable.icon_brank);
                ((PaletteImageView) mLayout.findViewWithTag("si" + 4))
                        .setImageResource(R.drawable.icon_brank);
                ((PaletteImageView) mLayout.findViewWithTag("si" + 5))
                        .setImageResource(R.drawable.icon_brank);
                ((PaletteImageView) mLayout.findViewWithTag("si" + 6))
                        .setImageResource(R.drawable.icon_brank);
                // Only "si0".."si2" carry shapes, so taps on slots 3–6 are rejected.
                mMaxAvailableSubItem = 3;
                break;

            default:
                break;
        }

    }

    /**
     * The layout is inflated with a null root, so its root layout params are not applied here;
     * showMenu attaches the popup later. Each icon gets its click handler once, at creation. The
     * handlers read the palette's fields at tap time, so later changes to the limits take effect
     * without rebuilding anything.
     */
    private ViewGroup createPopup() {
        final ViewGroup layout = (ViewGroup) ((LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.palette, null, false);
        // Only taps that land on the root rather than on an icon reach this handler, because the
        // clickable icon views consume their own taps.
        layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!mClosing) {
                    close();
                }
            }
        });

        // Main Item
        for (int i = 0; i < MAX_ITEM; i++) {
            final PaletteImageView iv = (PaletteImageView) layout.findViewWithTag("mi" + i);
            iv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The position comes from the tag, not from the loop variable:
                    // "mi13".substring(2) gives "13". Tags must therefore keep a two-letter prefix
                    // followed by a decimal index.
                    int position = Integer.parseInt(((String) v.getTag()).substring(2));
                    if (position < mMaxAvailableItem) {
                        mSelectedItem = position;
                        setSelectedItem(mSelectedItem, mSelectedSubItem);
                        setSubItem( mSelectedItem);
                        // apply runs before close, so the listener receives onClickButton before
                        // onBeforeClose.
                        apply();
                        // Prevents a second fade-out from starting if one is already running.
                        if (!mClosing) {
                            close();
                        }
                    }
                }
            });
        }

        // Sub Item
        for (int i = 0; i < MAX_SUBITEM; i++) {
            final PaletteImageView iv = (PaletteImageView) layout.findViewWithTag("si" + i);
            iv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Uses the same tag parsing as main items: "si4" gives 4.
                    int position = Integer.parseInt(((String) v.getTag()).substring(2));
                    if (position < mMaxAvailableSubItem) {
                        mSelectedSubItem = position;
                        setSelectedItem(mSelectedItem, mSelectedSubItem);
                        // Recolours the main row and reapplies the action without closing, so
                        // several colours can be tried in a row.
                        setMainItem(mSelectedSubItem);
                        apply();
                    }
                }
            });
        }

        return layout;
    }

    /**
     * Translates the palette position into the (menu, sub) pair the listener expects; the
     * positions are not the menu numbers. For example, position 5 sends (7, 0), position 8 sends
     * (3, 1) and position 14 sends (0, 3). The same menu number appears with different sub values,
     * so only the whole pair identifies the action. An unknown position falls through to (0, 0),
     * the same pair that position 0 sends.
     */
    protected void apply() {

        int menu = 0;
        int sub = 0;

        switch (mSelectedItem) {
            case 0:
                // カラーボール
                menu = 0;
                sub = 0;
                // For colour items, setColor runs before onClickButton at the end, so the pen
                // colour is already set when the listener reacts.
                setColor(mSelectedSubItem);
                break;
            case 1:
                menu = 1;
                sub = 0;
                break;
            case 2:
                // うんち
                menu = 2;
                sub = 0;
                break;
            case 3:
                // おけ
                menu = 3;
                sub = 0;
                break;
            case 4:
                // おもり
                menu = 4;
                sub = 0;
                break;
            case 5:
                // 果物
                menu = 7;
                sub = 0;
                break;
            case 6:
                // 爆弾
                menu = 5;
                sub = 0;
                break;
            case 7:
                // ダーツ
                menu = 6;
                sub = 0;
                break;
            case 8:
                // 雪
                menu = 3;
                sub = 1;
                break;

            case 9:
                // 炎
                menu = 2;
                sub = 1;
                break;
            case 10:
                // 星
                menu = 0;
                sub = 1;
                break;
            case 11:
                // ハート
                menu = 1;
                sub = 1;
                break;
            case 12:
                menu = 5;
                sub = 1;
                break;
            case 13:
                // スプレーカラー
                menu = 4;
                sub = 1;
                setColor(mSelectedSubItem);
                break;
            case 14:
                menu = 0;
                sub = 3;
                setColor(mSelectedSubItem);
                break;

            case 15:
                // ペン（細）
                menu = 0;
                sub = 2;
                setColor(mSelectedSubItem);
                break;
            case 16:
                // 極太
                menu = 1;
                sub = 2;
                setColor(mSelectedSubItem);
                break;
            case 17:
                // ブラシ
                menu = 2;
                sub = 2;
                setColor(mSelectedSubItem);
                break;

            default:
                break;
        }

        // 実行
        mListener.onClickButton(menu, sub);
    }

    /**
     * Converts the chosen sub index into RGB components between 0 and 1 by dividing 0–255 values
     * by 255, keeps alpha at 1, and passes the result to KmyRender.setDoodlePen. For index 0: r =
     * 224/255 ≈ 0.878, g = 39/255 ≈ 0.153, b = 49/255 ≈ 0.192. An index outside 0–6 leaves r, g
     * and b at 0.
     */
    protected void setColor(final int selectedSubItem) {
        float r = 0;
        float g = 0;
        float b = 0;
        float a = 1;
        switch (selectedSubItem) {
            case 0:
                // The (float) cast applies to the numerator before dividing; without it, the int
                // division 224 / 255 would give 0.
                r = (float)224 / 255;
                g = (float)39 / 255;
                b = (float)49 / 255;
                break;
            case 1:
                r = (float)231 / 255;
                g = (float)56 / 255;
                b = (float)141 / 255;
                break;
            case 2:
                r = (float)245 / 255;
                g = (float)196 / 255;
                b = (float)48 / 255;
                break;
            case 3:
                r = (float)113 / 255;
                g = (float)228 / 255;
                b = (float)151 / 255;
                break;
            case 4:
                r = (float)92 / 255;
                g = (float)190 / 255;
                b = (float)252 / 255;
                break;
            case 5:
                r = (float)171 / 255;
                g = (float)60 / 255;
                b = (float)251 / 255;
                break;
            case 6:
                r = (float)51 / 255;
                g = (float)51 / 255;
                b = (float)51 / 255;
                break;

            default:
                break;
        }
        KmyRender.setDoodlePen( r, g, b, a);
    }

    /**
     * Starts an animated close and returns true. It returns false and does nothing when a close is
     * already running or the popup isn't on screen. onBeforeClose fires immediately, while onClose
     * fires only after the fade-out ends and the view has been removed.
     */
    boolean close() {
        if (mClosing || !mPopup.isShown()) {
            return false;
        }
        mClosing = true;
        mListener.onBeforeClose();
        Animation animation = AnimationUtils
                .loadAnimation(mContext, R.anim.dialog_fade_out);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(final Animation animation) {
            }


            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                // The removal is posted to a Handler on the current thread's looper rather than
                // run inside the animation callback, so the view is detached after the callback
                // returns. mClosing stays true until this runnable runs.
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
                        mParent.removeView(mPopup);
                        mClosing = false;
                        mListener.onClose();
                    }
                });
            }
        });
        mLayout.startAnimation(animation);
        return true;
    }

    /**
     * Rotates the palette by 0 degrees for landscape and by 270 for any other orientation value,
     * then adjusts its margins. It does nothing when the value equals the current one. The layout
     * params are cast to RelativeLayout params, so the palette layout must sit inside a
     * RelativeLayout in the inflated view.
     */
    public void setOrientation(final int newOrientation) {
        if (mNowOrientation != newOrientation) {
            mNowOrientation = newOrientation;
            final int angle = mNowOrientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : 270;

            mLayout.setRotation(angle);

            // In landscape, only phones get an offset, -10 dp to the left; tablets end with zero
            // margins.
            if (mNowOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) mLayout
                        .getLayoutParams();
                params.leftMargin = com.velnenor.androidapp.cameraaddon.areffect.Util
                        .dpToPx(0);
                params.topMargin = com.velnenor.androidapp.cameraaddon.areffect.Util
                        .dpToPx(0);
                if (Util.isTablet()) {
                    params.leftMargin = com.velnenor.androidapp.cameraaddon.areffect.Util
                            .dpToPx(0);
                    params.topMargin = com.velnenor.androidapp.cameraaddon.areffect.Util
                            .dpToPx(0);
                } else {
                    params.leftMargin = com.velnenor.androidapp.cameraaddon.areffect.Util
                            .dpToPx(-10);
                    params.topMargin = com.velnenor.androidapp.cameraaddon.areffect.Util
                            .dpToPx(0);
                }
                mLayout.setLayoutParams(params);
            } else {
                // In portrait, only tablets get an offset, -20 dp at the top.
                android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) mLayout
                        .getLayoutParams();
                if (Util.isTablet()) {
                    params.leftMargin = com.velnenor.androidapp.cameraaddon.areffect.Util
                            .dpToPx(0);
                    params.topMargin = com.velnenor.androidapp.cameraaddon.areffect.Util
                            .dpToPx(-20);
                } else {
                    params.leftMargin = com.velnenor.androidapp.cameraaddon.areffect.Util
                            .dpToPx(0);
                    params.topMargin = com.velnenor.androidapp.cameraaddon.areffect.Util
                            .dpToPx(0);
                }
                mLayout.setLayoutParams(params);
            }
        }
    }

    /**
     * Reports false as soon as a close has begun, even though the popup stays on screen until the
     * fade-out finishes.
     */
    public boolean isVisible() {
        return !mClosing && mPopup.isShown();
    }

    /**
     * Removes the popup at once, with no animation, and fires onBeforeClose and onClose back to
     * back. It clears every child of the parent and resets mClosing, so a later showMenu or close
     * starts fresh.
     */
    public void forceClose() {
        if (mPopup.isShown()) {
            mListener.onBeforeClose();
            mParent.removeAllViews();
            mClosing = false;
            mListener.onClose();
        }
    }

    /**
     * Returns the drawable the selected main icon currently shows, so for items 0 and 13–17 it
     * reflects the last colour applied by setMainItem.
     */
    public Drawable getSelectedItemIcon() {
        ImageView iv = (ImageView) mLayout.findViewWithTag("mi" + mSelectedItem);
        return iv.getDrawable();
    }

    public int getSelectedItem() {
        return mSelectedItem;
    }

    /**
     * The listener receives onClickButton from apply, onBeforeClose when closing begins, and
     * onClose once the popup is gone.
     */
    public static interface OnMenuActionListener {
        // Invoked before the popup starts closing.
        public void onBeforeClose();

        // Invoked after the popup has been removed.
        public void onClose();

        /**
         * Receives the (menu, sub) pair built in apply, not the palette position.
         */
        public void onClickButton(int menu, int sub);
    }

    public void mute() {
        Util.setSEEnabled(false, mPopup);
    }

    public void unmute() {
        Util.setSEEnabled(true, mPopup);
    }

    /**
     * The main tap guard keeps mSelectedItem below 18, which is within the 18 names here.
     */
    public String getActionNameEn() {
        return ACTION_NAMES[mSelectedItem];
    }

    /**
     * Unlike clearFocusRings, this calls clearFocusColor on every icon and searches from the root
     * view rather than from the inner layout.
     */
    public void clearFocus() {
        for (int i = 0; i < MAX_ITEM; i++) {
            PaletteImageView iv = (PaletteImageView) mPopup.findViewWithTag("mi" + i);
            iv.clearFocusColor();
        }

        for (int i = 0; i < MAX_SUBITEM; i++) {
            PaletteImageView iv = (PaletteImageView) mPopup.findViewWithTag("si" + i);
            iv.clearFocusColor();
        }
    }
}
