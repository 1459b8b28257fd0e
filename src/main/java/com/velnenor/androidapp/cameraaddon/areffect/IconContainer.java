package com.velnenor.androidapp.cameraaddon.areffect;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

/**
 * Container to set icon size correct
 * Use attrs
 * iconWidth : width for icon
 * divY  : icon height = shorter screen side/divY
 */
public class IconContainer extends LinearLayout {

    private LayoutParams mParam = null;
    private boolean mInited = false;

    /**
     * Constructor
     * @param context context
     */
    public IconContainer(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Constructor
     * @param context context
     * @param attrs attribute set
     */
    public IconContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init(context, attrs);
    }
    
    /**
     * Constructor
     * @param context
     *            context
     * @param attrs
     *            attribute set
     * @param defStyle
     *            define style
     */
    public IconContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }
    
    private void init(Context context, AttributeSet attrs) {
        if(!mInited) {
            WindowManager wm = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            if(wm != null ) {
                Display disp = wm.getDefaultDisplay();
                if(disp != null) {
                    Point outSize = new Point();
                    disp.getSize(outSize);
                    // The attributes are read without a namespace. Defaults, also without
                    // attributes, are 60 dp for iconWidth and 5 for divY.
                    int iconWidth = Util.dpToPx(attrs == null ? 60 : attrs.getAttributeIntValue(null, "iconWidth", 60));
                    int divY = attrs == null ? 5 : attrs.getAttributeIntValue(null, "divY", 5);
                    int minSize = outSize.x > outSize.y ? outSize.y : outSize.x;
                    // On tablets the height ignores divY. Example: a 2560 px wide screen gives
                    // 2560*1080/1920=1440, and 1440/7=205 px.
                    if(Util.isTablet()) {
                        minSize = outSize.x * 1080 / 1920;
                        divY = 7;
                    }
                mParam = new LinearLayout.LayoutParams(
                        iconWidth,
                        minSize / divY);
                mInited = true;
                }
            }
        }
    }

    /**
     * The first child gets the computed size and keeps its own margins and gravity.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
        View v = this.getChildAt(0);
        if( v != null ) {
            LayoutParams oldParam = (LayoutParams) v.getLayoutParams();
            mParam.leftMargin = oldParam.leftMargin;
            mParam.rightMargin = oldParam.rightMargin;
            mParam.gravity = oldParam.gravity;
            v.setLayoutParams(mParam);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
