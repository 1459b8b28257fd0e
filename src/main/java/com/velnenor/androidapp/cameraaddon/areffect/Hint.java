package com.velnenor.androidapp.cameraaddon.areffect;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.androidapp.cameraaddon.arfun.R;

/**
 * Class to show/hide flic-Hint screen
 */
public class Hint {

    private ViewGroup mLayout;

    private ViewGroup mPopup;
    private FrameLayout mParent;
    private MainActivity mContext;
    /** hint type for flic */
    public static final int HINT_FLICK = 0;
    /** hint type for drag */
    public static final int HINT_DRAG = 1;
    private int mNowOrientation = Configuration.ORIENTATION_LANDSCAPE;
    /**
     * One flag per drawer item; indexes of 20 or more throw ArrayIndexOutOfBoundsException.
     */
    private boolean[] mHintShowed = new boolean[20];
    private boolean mClosing;

    /**
     * Constructor
     * 
     * @param context
     *            context
     */
    public Hint(MainActivity context) {
        mContext = context;
        mPopup = createPopup();
        mLayout = (ViewGroup) mPopup.findViewById(R.id.hint_container);

    }

    /**
     * Show hint screen in the given parent, replacing its children
     * 
     * @param parent
     *            parent whose child swaped
     * @param hintType
     *            what's hint will show
     * @param selectedItem
     *            drawer item index
     * @return true to show hint
     */
    public boolean showHint(FrameLayout parent, int hintType, int selectedItem) {
        boolean res = false;
        
        // Each item's hint is shown at most once until setUnChecked resets its flag.
        if (!mHintShowed[selectedItem]) {
            // show view
            mHintShowed[selectedItem] = true;
            mClosing = false;
            mParent = parent;
            if (hintType == Hint.HINT_FLICK) {
                ((ImageView) mLayout.findViewById(R.id.hint_image))
                        .setImageResource(R.drawable.cam_flic_up_icn);
                ((TextView) mLayout.findViewById(R.id.hint_text))
                        .setText(R.string.action_flick_hint);
            } else {
                ((ImageView) mLayout.findViewById(R.id.hint_image))
                        .setImageResource(R.drawable.cam_flic_spray_icn);
                ((TextView) mLayout.findViewById(R.id.hint_text))
                        .setText(R.string.action_draw_hint);
            }
            mParent.removeAllViews();
            mParent.addView(mPopup);

            Animation animation = AnimationUtils.loadAnimation(mContext,
                    R.anim.dialog_fade_in);
            mLayout.startAnimation(animation);
            res = true;
        }
        return res;
    }

    private ViewGroup createPopup() {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.hint, null,
                false);

        layout.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!mClosing) {
                    close();
                }
                // Returning false lets the touch pass on while the hint fades out.
                return false;
            }
        });
        return layout;

    }

    /**
     * Set rotation
     * 
     * @param orientation
     *            orientation
     */
    public void setOrientation(int orientation) {
        // Only LANDSCAPE counts as unrotated; any other value rotates the content 270 degrees.
        if (mNowOrientation != orientation) {
            mNowOrientation = orientation;
            int rotation = 0;
            if (mNowOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                rotation = 0;
            } else {
                rotation = 270;
            }
            mLayout.setRotation(rotation);
        }
    }

    /**
     * close view which is parent has
     * 
     * @return true if closing was started
     * 
     */
    boolean close() {
        boolean res = false;
        // isShown() is false once the popup has been removed or hidden, so closing twice or
        // closing an unshown hint does nothing.
        if (!mClosing && mPopup.isShown()) {
            res = true;
            mClosing = true;
            Animation animation = AnimationUtils.loadAnimation(mContext,
                    R.anim.dialog_fade_out);
            animation.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    //Nop
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    //Nop
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Wait for finish drawing, then remove the popup.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            mParent.removeView(mPopup);
                            mClosing = false;
                        }
                    });
                }
            });
            mLayout.startAnimation(animation);
        }
        return res;
    }

    /**
     * whether mPopup is shown or not
     * 
     * @return true if mPopup is shown
     */
    public boolean isVisible() {
        return (!mClosing && mPopup.isShown());
    }

	/**
	 * For start up instruction
	 * Flag hint to checked
	 * 
	 * @param selectedItem selected item position
	 */
	public void setChecked(final int selectedItem) {
		mHintShowed[selectedItem] = true;
	}

	/**
	 * For start up instruction
	 * Flag hint to unchecked
	 * 
	 * @param selectedItem selected item position
	 */
	public void setUnChecked(final int selectedItem) {
		mHintShowed[selectedItem] = false;
	}

	/**
	 * Check hint has shown or not for start up instruction
	 * 
	 * @param selectedItem
	 *            selected item position
	 * @return true if already hint shown
	 */
	public boolean isChecked(int selectedItem) {
		return mHintShowed[selectedItem];
	}

}
