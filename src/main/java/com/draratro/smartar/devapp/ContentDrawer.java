/*
 * Callback contract for drawing extra content on the AR GL surface. MainActivity's renderer fills
 * one instance of each event and reuses it for every call, so its values change between callbacks.
 * It calls onRenderStart before onDrawFrame. It calls onRenderStop when the surface is resized or
 * destroyed, or when the field of view changes.
 */
package com.draratro.smartar.devapp;

import javax.microedition.khronos.opengles.GL10;

public interface ContentDrawer {
    final class RenderStartEvent {
        /**
         * Package-private so only this package's renderer fills them; drawers read them through
         * the getters.
         */
        GL10 mGL;
        int mSurfaceWidth;
        int mSurfaceHeight;
        /**
         * Surface width divided by height, e.g. 1920x1080 gives about 1.78.
         */
        float mViewAspectRatio;
        float mFieldOfViewY;
        public GL10 getGl() {
            return mGL;
        }
        public int getSurfaceWidth() {
            return mSurfaceWidth;
        }
        public int getSurfaceHeight() {
            return mSurfaceHeight;
        }
        public float getViewAspectRatio() {
            return mViewAspectRatio;
        }
        public float getFieldOfViewY() {
            return mFieldOfViewY;
        }
    }

    final class DrawFrameEvent {
        GL10 mGL;
        public GL10 getGl() {
            return mGL;
        }
    }

    final class RenderStopEvent {
    }

    void onRenderStart(RenderStartEvent event);
    void onRenderStop(RenderStopEvent event);
    void onDrawFrame(DrawFrameEvent event);
}
