/*
 * Wraps its first child in a scroll view chosen by screen orientation and puts that wrapper into
 * its own slot in the parent. A landscape value selects a vertical ScrollView, and any other value
 * selects a HorizontalScrollView. setOrientation is overridden to take a Configuration orientation
 * and does the swap, while getHolder reports which of the three views currently fills the parent
 * slot. An mNowOrientation of -1 means no swap has happened yet.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class UniversalScrollView extends LinearLayout {

    ScrollView mVScroll;
    HorizontalScrollView mHScroll;
    /**
     * Guards init so that the two scroll views are created only once.
     */
    Boolean mInited = false;
    private int mNowOrientation = -1;

    public UniversalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public UniversalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init(context);
    }

    public UniversalScrollView(Context context) {
        super(context);
        init(context);
    }

    public void init(Context context) {
        if (!mInited) {
            mInited = true;
            mVScroll = new ScrollView(context);
            mHScroll = new HorizontalScrollView(context);
            //Fade on
            mVScroll.setVerticalFadingEdgeEnabled(true);
            mHScroll.setHorizontalFadingEdgeEnabled(true);
            // At construction the view has no parent, so this call finds vg null and leaves
            // mNowOrientation at -1; the swap waits for a later call once the view is attached.
            UniversalScrollView.this.setOrientation(LinearLayout.VERTICAL);
        }
    }

    @Override
    public void setOrientation(int orientation) {
        // Compared with Configuration.ORIENTATION_LANDSCAPE, even though init passes
        // LinearLayout.VERTICAL.
        if (mNowOrientation != orientation) {
            View child = null;
            ViewGroup vg = null;
            //変更前
            if (mNowOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                child = mVScroll.getChildAt(0);
                vg = (ViewGroup) mVScroll.getParent();
            } else if (mNowOrientation != -1) {
                child = mHScroll.getChildAt(0);
                vg = (ViewGroup) mHScroll.getParent();
            } else {
                child = UniversalScrollView.this.getChildAt(0);
                vg = (ViewGroup) UniversalScrollView.this.getParent();
            }
            // mNowOrientation changes only inside this branch, so a call made while detached is
            // repeated in full on the next call.
            if (vg != null) {
                // The wrapper takes the place and layout params of the view it replaces.
                View holder = getHolder();
                int index = vg.indexOfChild(holder);
                ViewGroup.LayoutParams params = holder.getLayoutParams();
                // Example: on the first landscape call while attached, the child is this view's
                // first child and the holder is this view at index i. This view is removed, and
                // mVScroll, holding the child, is added at index i with this view's layout params.
                vg.removeView(mVScroll);
                vg.removeView(mHScroll);
                vg.removeView(UniversalScrollView.this);
                // removeView is a no-op when the child is absent, so trying all three views
                // detaches the child from whichever one held it.
                mVScroll.removeView(child);
                mHScroll.removeView(child);
                UniversalScrollView.this.removeView(child);
                mNowOrientation = orientation;
                //変更後
                if (mNowOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mVScroll.addView(child);
                    vg.addView(mVScroll, index, params);
                } else {
                    mHScroll.addView(child);
                    vg.addView(mHScroll, index, params);
                }
            }
        }
    }

    public View getHolder() {
        ViewGroup holder = UniversalScrollView.this;
        if (mNowOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            holder = mVScroll;
        } else if (mNowOrientation != -1) {
            holder = mHScroll;
        }
        return holder;
    }
}
