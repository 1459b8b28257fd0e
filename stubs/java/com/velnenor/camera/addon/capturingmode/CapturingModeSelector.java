/*
 * Stand-in for the camera app's capturing-mode selector library, which is not available here.
 * It shows a plain list in the given container: the mode it was opened with and a finish entry,
 * and calls the two listeners when an entry is tapped.
 */
package com.velnenor.camera.addon.capturingmode;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CapturingModeSelector {

    public interface OnModeSelectListener {
        void onModeSelect(String modeName);
    }

    public interface OnModeFinishListener {
        void onModeFinish();
    }

    private final Context mContext;
    private ViewGroup mContainer;
    private LinearLayout mList;
    private OnModeSelectListener mSelectListener;
    private OnModeFinishListener mFinishListener;

    public CapturingModeSelector(Context context, ViewGroup container) {
        mContext = context;
        mContainer = container;
    }

    public void setOnModeSelectListener(OnModeSelectListener listener) {
        mSelectListener = listener;
    }

    public void setOnModeFinishListener(OnModeFinishListener listener) {
        mFinishListener = listener;
    }

    public void open(final String modeName) {
        close();
        mList = new LinearLayout(mContext);
        mList.setOrientation(LinearLayout.VERTICAL);
        mList.setBackgroundColor(0xCC000000);
        mList.addView(entry(modeName, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectListener != null) {
                    mSelectListener.onModeSelect(modeName);
                }
            }
        }));
        mList.addView(entry("Finish", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFinishListener != null) {
                    mFinishListener.onModeFinish();
                }
            }
        }));
        mContainer.addView(mList);
    }

    private TextView entry(String label, View.OnClickListener listener) {
        TextView text = new TextView(mContext);
        text.setText(label);
        text.setTextColor(Color.WHITE);
        text.setPadding(24, 24, 24, 24);
        text.setOnClickListener(listener);
        return text;
    }

    public boolean isOpened() {
        return mList != null;
    }

    public void close() {
        if (mList != null) {
            mContainer.removeView(mList);
            mList = null;
        }
    }

    public void setUiOrientation(int orientation) {
        if (mList != null) {
            mList.setRotation(orientation == Configuration.ORIENTATION_PORTRAIT ? 270 : 0);
        }
    }

    public void release() {
        close();
        mSelectListener = null;
        mFinishListener = null;
    }
}
