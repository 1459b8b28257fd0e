/*
 * Host stand-in for the native renderer behind com.drararel.kmy.KmyRender, which cannot be had
 * here; it draws nothing. Initialising reports loading through KmyRender.setLoadingState(1) and,
 * LOADING_FRAMES frames later, setLoadingState(0). Each frame reads the Java hooks the renderer
 * polls into lastFrame and calls Util.recognized while the core has a face found; a frame run on a
 * finalized engine throws, as the native one would fail. Touches feed
 * entryTouchEventMulti; in the throwing tool modes (0 and 1) an upward flick throws the action
 * and counts it through Util.doAction. getRecognitionState packs the faces above bit 8 and the
 * found flag in the low byte.
 */
package com.velnenor.host;

import com.drararel.kmy.KmyRender;
import com.velnenor.androidapp.cameraaddon.areffect.Util;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = KmyRender.class, isInAndroidSdk = false)
public class ShadowKmyRender {

    public static final int LOADING_FRAMES = 5;
    /** Upward travel, in pixels, that makes a touch a flick. */
    public static final float FLICK_DISTANCE = 60f;

    /** What the renderer read from the Java hooks in one frame. */
    public static final class Frame {
        public int action;
        public int toolMode;
        public float red;
        public float green;
        public float blue;
        public float penWidth;
        public String text;
        public boolean showTarget;
        public boolean reloadScene;
    }

    public static volatile Frame lastFrame;
    private static boolean sRunning;
    private static int sLoadingFrames = -1;
    private static float sTouchStartY;

    @Resetter
    public static void reset() {
        lastFrame = null;
        sRunning = false;
        sLoadingFrames = -1;
    }

    /** Whether the scene is initialised and has finished loading. */
    public static boolean isLoaded() {
        return sRunning && sLoadingFrames < 0;
    }

    @Implementation
    protected static void entryInitialize(String path, String pkgName) {
        sRunning = true;
        sLoadingFrames = LOADING_FRAMES;
        KmyRender.setLoadingState(1);
    }

    @Implementation
    protected static void appInitialize(String name) {
    }

    @Implementation
    protected static void entryFinalize() {
        sRunning = false;
    }

    @Implementation
    protected static void abortLoading() {
        sLoadingFrames = -1;
    }

    @Implementation
    protected static void entryRun(boolean vbo) {
        if (!sRunning) {
            throw new IllegalStateException("entryRun on a finalized engine");
        }
        if (sLoadingFrames > 0 && --sLoadingFrames == 0) {
            sLoadingFrames = -1;
            KmyRender.setLoadingState(0);
        }
        Frame frame = new Frame();
        frame.action = KmyRender.getNowFaceAction(0);
        frame.toolMode = KmyRender.getToolMode(0);
        frame.red = KmyRender.getToolColorR(0);
        frame.green = KmyRender.getToolColorG(0);
        frame.blue = KmyRender.getToolColorB(0);
        frame.penWidth = KmyRender.getPenWidth(0);
        // Only the texting tool (mode 3) draws the text box's contents.
        frame.text = frame.toolMode == 3 ? KmyRender.getCurrentText(0) : null;
        frame.showTarget = KmyRender.isShowTarget(0);
        frame.reloadScene = KmyRender.getReloadARScene(0);
        lastFrame = frame;
        if (ShadowSmartCore.isFaceFound()) {
            Util.recognized(0);
        }
    }

    @Implementation
    protected static void entryTouchEventMulti(int action, float x, float y, int fingerId) {
        if (action == 0) {
            sTouchStartY = y;
        } else if (action == 1 && sRunning && KmyRender.getToolMode(0) < 2
                && sTouchStartY - y >= FLICK_DISTANCE) {
            Util.doAction(1);
        }
    }

    @Implementation
    protected static int getRecognitionState() {
        int faces = ShadowSmartCore.isFaceFound() ? 1 : 0;
        return (faces << 8) | faces;
    }
}
