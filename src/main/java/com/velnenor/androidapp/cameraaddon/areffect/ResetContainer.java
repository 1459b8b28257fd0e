/*
 * Sizes the children of a reset-button layout. Child 0 gets a fixed size computed once from XML
 * attributes and the screen. Child 2 is centred over child 0 through margins, and child 1 becomes
 * a spacer sized from child 2's width. onMeasure rewrites these params on every pass before the
 * normal measure, and setOrientationForPhone requests a new layout so the offsets follow the
 * orientation.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

/**
 * Reset button container.
 * This view is created from an XML layout and reads the
 * iconWidth and divY attributes from it.
 */
public class ResetContainer extends LinearLayout {
    private static final int SPACE_WIDTH = 18;
    /**
     * The two-argument constructor reaches init twice, once through this(...) and once directly;
     * this flag makes the second call return at once.
     */
    private boolean mInited = false;
    /**
     * Params given to child 0, with width iconWidth px and height taken from the screen in init.
     */
    private LinearLayout.LayoutParams mParam = null;
    private int mNowOrientation = Configuration.ORIENTATION_LANDSCAPE;

    public ResetContainer(Context context) {
        super(context);
        init(context, null);
    }
    public ResetContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }
    public ResetContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (mInited) {
            return;
        }
        if (attrs == null) {
            return;
        }

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return;
        }
        Display disp = wm.getDefaultDisplay();
        if (disp == null) {
            return;
        }
        Point outSize = new Point();
        disp.getSize(outSize);

        // Read with a null namespace, so the attributes are plain iconWidth and divY; defaults are
        // 60 dp and 5.
        int iconWidth = Util.dpToPx(attrs.getAttributeIntValue(null, "iconWidth", 60));
        int divY = attrs.getAttributeIntValue(null, "divY", 5);

        int minSize = (outSize.x > outSize.y ? outSize.y : outSize.x);
        // The height is the shorter screen side over divY, or over 7 on tablets; e.g. a 1920x1080
        // screen with divY 5 gives 216 px.
        mParam = new LinearLayout.LayoutParams(iconWidth, (minSize / (Util.isTablet() ? 7 : divY)));
        mInited = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View v = getChildAt(0);
        if (v != null) {
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) v.getLayoutParams();
            // Copies child 0's own margin and gravity so the XML values survive the params swap.
            mParam.leftMargin = param.leftMargin;
            mParam.gravity = param.gravity;
            v.setLayoutParams(mParam);
        }

        v = getChildAt(2);
        if (v != null) {
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) v.getLayoutParams();
            // getWidth() is 0 before the first layout, so the first pass computes offsets with
            // width 0.
            int width = v.getWidth();
            int h = Util.dpToPx(36);
            if (mNowOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Centres child 2 on child 0, e.g. height 216 minus 80 over 2 gives topMargin 68,
                // and then shifts it 6 dp left.
                param.topMargin = (mParam.height - param.height) / 2;
                param.leftMargin = (mParam.width - width) / 2 - Util.dpToPx(6);
            } else {
                // In other orientations the offsets gain (width/2 - h) on top and lose (width/2 -
                // h/2) on the left, with h = 36 dp.
                param.topMargin = (mParam.height - param.height) / 2 + ((width / 2) - h);
                param.leftMargin = (mParam.width - width) / 2 - Util.dpToPx(6) -
                        ((width / 2) - (h / 2));
            }
            v.setLayoutParams(param);

            v = this.getChildAt(1);
            param = (LinearLayout.LayoutParams) v.getLayoutParams();
            // The spacer width is half of child 2's width beyond the icon width, plus 18 dp; its
            // height is that half plus 2 dp.
            param.width = ((width - mParam.width) / 2) + Util.dpToPx(SPACE_WIDTH);

            int bottom = (width - mParam.width) / 2;
            bottom -= Util.dpToPx(-2);
            param.height = bottom;
            v.setLayoutParams(param);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Only a real change triggers a new layout of child 2.
     */
    public void setOrientationForPhone(int orientation) {
        if (mNowOrientation != orientation) {
            mNowOrientation = orientation;
            View v = this.getChildAt(2);
            if (v != null) {
                v.requestLayout();
            }
        }
    }
}
