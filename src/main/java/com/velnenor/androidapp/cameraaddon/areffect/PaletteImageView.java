package com.velnenor.androidapp.cameraaddon.areffect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Palette item that draws a focus ring around its icon and darkens while pressed.
 */
public class PaletteImageView extends ImageView {

    /** No ring. */
    public static final int RING_NONE = -1;
    /** Ring of the selected sub item (colour). */
    public static final int RING_SUB = 0;
    /** Ring of the selected main item (action). */
    public static final int RING_MAIN = 1;

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mFocusRing = RING_NONE;

    public PaletteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRingPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * @param ring RING_NONE (-1), RING_SUB (0) or RING_MAIN (1)
     */
    public void setFocusRing(int ring) {
        mFocusRing = ring;
        invalidate();
    }

    /**
     * Removes the pressed darkening, e.g. when the palette is closed while an item is held.
     */
    public void clearFocusColor() {
        // A colour with zero alpha leaves the icon unchanged.
        setColorFilter(0x00000000);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Alpha 0x66 lays black at about 40% over the icon.
            setColorFilter(0x66000000);
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            clearFocusColor();
        }
        // super still handles the touch, so clicks keep working.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mFocusRing == RING_NONE) {
            return;
        }
        // The main item gets a thick white ring, the sub item a thinner yellow one.
        float width = (mFocusRing == RING_MAIN) ? Util.dpToPx(4) : Util.dpToPx(2);
        mRingPaint.setStrokeWidth(width);
        mRingPaint.setColor(mFocusRing == RING_MAIN ? Color.WHITE : Color.YELLOW);
        // The stroke is centred on the circle, so the radius gives up half the stroke width on
        // each side; a 48 px view with an 8 px stroke gets radius 20, and the outer edge touches
        // the view's edge.
        float radius = (Math.min(getWidth(), getHeight()) - width) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mRingPaint);
    }
}
