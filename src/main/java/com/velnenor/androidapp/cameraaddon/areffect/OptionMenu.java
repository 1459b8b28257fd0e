/*
 * Puts an inflated option-menu popup into a caller-supplied FrameLayout with a fade-in, and takes
 * it out again either with a fade-out or at once. Taps on the backdrop, the license button and the
 * terms button all go through close(), and the two buttons then tell the listener which was
 * chosen. mClosing ignores further taps while the fade-out runs. The listener hears onBeforeClose
 * when closing starts and onClose after the popup is removed. setOrientation rotates and shifts
 * the inner layout for any orientation other than landscape.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velnenor.androidapp.cameraaddon.arfun.R;

/**
 * Shows the option menu.
 */

public class OptionMenu {
    /**
     * ORIENTATION_LANDSCAPE means unrotated. Any other value rotates the menu by 270
     * degrees.
     */
    private int mNowOrientation = Configuration.ORIENTATION_LANDSCAPE;
    /**
     * True from the start of the fade-out until the posted removal; meanwhile taps are ignored and
     * isVisible() returns false.
     */
    private boolean mClosing;
    private MainActivity mContext;
    private FrameLayout mParent;
    private ViewGroup mPopup;
    private LinearLayout mLayout;
    OnMenuActionListener mListener;
    public interface OnMenuActionListener {
        void onClickLicenseButton();
        void onClickTermsButton();
        void onBeforeClose();
        void onClose();
    }

    public OptionMenu(MainActivity context, OnMenuActionListener listener) {
        mContext = context;
        mPopup = createPopup();
        // Animations and rotation act on this first child, not on the full-screen backdrop.
        mLayout = (LinearLayout) mPopup.getChildAt(0);
        mListener = listener;
    }

    /**
     * Every other child of parent is removed first, so the popup is its only child.
     */
    public void showMenu(FrameLayout parent) {
        mClosing = false;
        mParent = parent;
        mParent.removeAllViews();
        mParent.addView(mPopup);
        Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.dialog_fade_in);
        mLayout.startAnimation(anim);
    }

    private ViewGroup createPopup() {
        LayoutInflater inflater =
                (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.option_menu, null, false);
        // A backdrop tap closes the menu without either button callback.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mClosing == false) {
                    close();
                }
            }
        });

        layout.findViewById(R.id.license_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mClosing == false) {
                    // Closing first means the listener hears onBeforeClose before the button
                    // callback, and onClose only after the fade-out.
                    close();
                    mListener.onClickLicenseButton();
                }
            }
        });

        layout.findViewById(R.id.terms_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mClosing == false) {
                    close();
                    mListener.onClickTermsButton();
                }
            }
        });
        return layout;
    }

    /**
     * Returns false, with no callbacks, when the popup is not on screen.
     */
    boolean close() {
        if (mPopup.isShown()) {
            mClosing = true;
            mListener.onBeforeClose();

            Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.dialog_fade_out);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Removal is posted so it runs after the animation-end callback has returned.
                    new Handler().post(new Runnable() {
                        public void run() {
                            mParent.removeView(mPopup);
                            mClosing = false;
                            mListener.onClose();
                        }
                    });
                }
            });
            mLayout.startAnimation(anim);
            return true;
        }
        return false;
    }

    /**
     * Repeating the same orientation does nothing. Landscape gets rotation 0 and zero margins; any
     * other value gets 270 degrees and a -134 dp left margin. mLayout's params must be
     * RelativeLayout.LayoutParams.
     */
    public void setOrientation(int orientation) {
        if (mNowOrientation != orientation) {
            mNowOrientation = orientation;
            int rot = 0;
            if (mNowOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                rot = 0;
            } else {
                rot = 270;
            }
            mLayout.setRotation(rot);
            if (mNowOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                RelativeLayout.LayoutParams param =
                        (RelativeLayout.LayoutParams) mLayout.getLayoutParams();
                param.leftMargin = Util.dpToPx(0);
                param.bottomMargin = Util.dpToPx(0);
                mLayout.setLayoutParams(param);
            } else {
                RelativeLayout.LayoutParams param =
                        (RelativeLayout.LayoutParams) mLayout.getLayoutParams();
                param.leftMargin = Util.dpToPx(-134);
                param.bottomMargin = Util.dpToPx(0);
                mLayout.setLayoutParams(param);
            }
        }
    }

    public boolean isVisible() {
        if (mClosing) {
            return false;
        }
        return mPopup.isShown();
    }

    /**
     * Skips the animation and calls both listener callbacks right away; it clears every child of
     * mParent, not only the popup.
     */
    public void forceClose() {
        if (mPopup.isShown()) {
            mListener.onBeforeClose();
            mParent.removeAllViews();
            mClosing = false;
            mListener.onClose();
        }
    }
}
