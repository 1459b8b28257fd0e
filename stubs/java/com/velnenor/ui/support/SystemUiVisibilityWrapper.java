/*
 * Stand-in for the UI support library's system-UI helper, which is not available here. It keeps
 * the requested flags and apply() sets them on the view.
 */
package com.velnenor.ui.support;

import android.view.View;

public class SystemUiVisibilityWrapper {

    private final View mView;
    private int mFlags;
    private boolean mTranslucentBackground;
    private int mOpacity;

    private SystemUiVisibilityWrapper(View view) {
        mView = view;
    }

    public static SystemUiVisibilityWrapper newInstance(View view) {
        return new SystemUiVisibilityWrapper(view);
    }

    public SystemUiVisibilityWrapper setVisibilityFlag(int flag, boolean enabled) {
        mFlags = enabled ? (mFlags | flag) : (mFlags & ~flag);
        return this;
    }

    public SystemUiVisibilityWrapper setTranslucentBackground(boolean translucent) {
        mTranslucentBackground = translucent;
        return this;
    }

    public SystemUiVisibilityWrapper setTranslucentBackgroundOpacity(int opacity) {
        mOpacity = opacity;
        return this;
    }

    public void apply() {
        mView.setSystemUiVisibility(mFlags);
    }
}
