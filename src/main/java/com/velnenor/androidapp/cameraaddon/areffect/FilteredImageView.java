/*
 * Darkens the image with a partly transparent black color filter while the view has focus or a
 * touch is down, and clears the filter when focus is lost or the touch ends or is cancelled. The
 * filter is set before the superclass handles each event, so focus and click behavior stay
 * unchanged.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * ImageView that darkens its image while focused or pressed
 */
public class FilteredImageView extends ImageView {

    /**
     * Constructor
     * 
     * @param context
     *            context
     * @param attrs
     *            attribute set
     * @param defStyle
     *            define style
     */
    public FilteredImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Constructor
     * 
     * @param context
     *            context
     * @param attrs
     *            attribute set
     */
    public FilteredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Constructor
     * 
     * @param context
     *            context
     */
    public FilteredImageView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // NOP
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction,
            Rect previouslyFocusedRect) {
        if (gainFocus) {
            // An ARGB value with zero alpha, as in the else branch, removes the tint.
            setColorFilter(0x66000000);
        } else {
            setColorFilter(0x00000000);
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Other actions such as ACTION_MOVE leave the tint as it is, so it stays while the finger
        // is down.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setColorFilter(0x66000000);
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            setColorFilter(0x00000000);
        }
        // Returning the superclass result keeps its click and press handling.
        return super.onTouchEvent(event);
    }
}
