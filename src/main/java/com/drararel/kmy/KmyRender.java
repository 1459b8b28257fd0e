/*
 * Connects the Android app to a native AR engine. Static native methods forward screen, video,
 * touch, sensor and lifecycle calls. Instance methods drive one engine frame per run() call and
 * stage path and reload requests for the next frame. State is shared under two locks: mutex covers
 * screen state, engine init state and engine calls, and reloadMutex covers staged requests and
 * loading flags. Callers construct the object, call initialize(), then call run() once per frame
 * and terminate() at the end. Static getters that take an ignored int return values set from the
 * Java side.
 */
package com.drararel.kmy;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.hardware.SensorEvent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.velnenor.androidapp.cameraaddon.areffect.MainActivity;
import com.velnenor.androidapp.cameraaddon.areffect.Util;
import com.velnenor.androidapp.cameraaddon.arfun.ARfunApp;
import com.velnenor.androidapp.cameraaddon.arfun.R;

public class KmyRender{
    private static float mFieldOfViewY;
    private static float mDefaultFOV;
    private static float mAspect;
    /**
     * Guards sScreenSize, sStillFlag and the FOV values, plus mInitialized and every
     * entryRun/appFinalize/entryFinalize call made from Java.
     */
    private static final Object mutex;
    /**
     * Guards the staged path, package and allow flag, the reload countdown, sReloadARScene and
     * sLoading.
     */
    private static final Object reloadMutex;
    private static AssetManager mAssetMgr;
    private static String sPath;
    private static boolean sReloadARScene;
    /**
     * Ratio of 16:9 to the current aspect, set by setScreenInfo; aspect 16/9 gives 1.0 and 4/3
     * gives about 1.333.
     */
    private static float sFaceFact;
    private static boolean sShowLandmark;
    /**
     * Set by setLoadingState; run() starts no reload step while it is above zero.
     */
    private static int sLoading;
    private static Point sScreenSize;
    private static boolean sStillFlag;

    private boolean mInitialized;
    /**
     * When true, the next run() steps the engine once at game speed 0 and then clears it.
     */
    private boolean mResetted;
    private boolean mReqReload;
    private int mReqReloadTime;
    private String mPath;
    private String mPackage;
    /**
     * mPathNext, mPackageNext and mAllowReloadNext are written under reloadMutex and copied into
     * mPath, mPackage and mAllowReload at the start of each run().
     */
    private String mPathNext;
    private String mPackageNext;
    private boolean mAllowReload;
    private boolean mAllowReloadNext;
    /**
     * Reload phase counter; -1 at construction and -2 after an init, and any negative value means
     * no reload is in progress.
     */
    private int mReloadCount;

    private static int sNowFaceAction;

    /**
     * Shared glyph surface, created once by initBitmap and released by terminate(); the font
     * methods need initialize() first.
     */
    private static Canvas canvas;
    private static Paint paint;
    private static Bitmap bitmap = null;

    public static native int getRecognitionState();
    public static native void setWiFiIPAddress(int ipAddress);
    public static native void setPackageName(String packageName);
    public static native void setScreenSize(int width, int height);
    public static native void setScreenInfoNative(float fovY, float aspect, boolean still);
    public static native void setVideoModeNative(boolean bVideoMode);
    public static native void setFovOffset(float fov);
    public static native void setFaceFact(float fact);
    public static native void setGameSpeed(float speed);
    public static native void setDeviceRotationZ(float angle);
    public static native void entryInitialize( String path, String pkgName );
    public static native void entryRun(boolean bVbo);
    public static native void entryFinalize();
    public static native void entryTouchEvent(int action, float sX, float sY);
    public static native void entryTouchEventMulti(int action, float sX, float sY, int fingerId);
    public static native void entryKeyEvent(int keyCode, int keyAction);
    public static native void entryAccelerometerEvent(int type, float sX, float sY, float sZ);
    public static native void appInitialize(String aName);
    public static native void appFinalize();
    public static native void clearLinkedFaceIDList();
    public static native void abortLoading();

    static {
        mFieldOfViewY = 0.0f;
        mDefaultFOV = 0.0f;
        mAspect = 0.0f;
        mutex = new Object();
        reloadMutex = new Object();
        sReloadARScene = false;
        sFaceFact = 0.0f;
        sShowLandmark = true;
        sLoading = 0;
        sScreenSize = new Point();
        sStillFlag = false;
    }

    public KmyRender(AssetManager assetMgr) {
        this.mInitialized = false;
        this.mResetted = false;
        this.mReqReload = false;
        this.mReqReloadTime = -1;
        this.mPath = "/";
        this.mPackage = "";
        this.mPathNext = "/";
        this.mPackageNext = "";
        this.mAllowReload = true;
        this.mAllowReloadNext = true;
        this.mReloadCount = -1;
        setAssetMgr(assetMgr);
    }

    private static void setAssetMgr(AssetManager assetMgr) {
        mAssetMgr = assetMgr;
    }

    /**
     * fontSize is not used; the metrics come from the paint's current text size, which is the size
     * last passed to getFontImage (64 before that). f[4] is the line height, -top + bottom +
     * leading.
     */
    public static float[] getFontMetrics(int fontSize) {
        float[] f = new float[5];
        Paint.FontMetrics fm = paint.getFontMetrics();
        f[0] = fm.top;
        f[1] = fm.ascent;
        f[2] = fm.descent;
        f[3] = fm.bottom;
        f[4] = (-fm.top) + fm.bottom + fm.leading;
        return f;
    }

    /**
     * fontSize is ignored, so the width matches the size last set by getFontImage.
     */
    public static float getFontWidth(String mes, int fontSize) {
        return paint.measureText(mes);
    }

    /**
     * The size is capped at 64 so the copied ss×ss square (at most 256) fits both the 256×256
     * bitmap and the pix array, whose row stride is 256. For size 32, the baseline is at (64,64)
     * and the top-left 128×128 pixels are copied. An empty mes throws at charAt(0).
     */
    public static int[] getFontImage(String mes, int fontSize) {
        int ss = 64;
        int[] pix = new int[(256 * 256)];

        if (fontSize > 64)
            fontSize = 64;
        ss = fontSize * 4;
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize((float) fontSize);
        paint.setTypeface(Typeface.DEFAULT);
        Util.debugLog("CharCode : " + ((int) mes.charAt(0)) + " / Size : " + paint.measureText(mes));
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawText(mes, (float) (fontSize * 2), (float) (fontSize * 2), paint);
        bitmap.getPixels(pix, 0, 256, 0, 0, ss, ss);
        return pix;
    }

    /**
     * A value of 0 closes the progress UI. A positive value cancels any pending AR-scene reload
     * and shows progress. The method returns false in every case.
     */
    public static boolean setLoadingState(int nLoading) {
        boolean ret = false;

        if (nLoading == 0) {
            Util.closeProgress();
        }
        synchronized (reloadMutex) {
            if (nLoading > 0) {
                sReloadARScene = false;
            }
            sLoading = nLoading;
        }
        if (nLoading > 0) {
            Util.showProgress();
            ret = false;
        }
        return ret;
    }

    /**
     * Starts the frame countdown that run() turns into a reload request.
     */
    public void reload() {
        synchronized (reloadMutex) {
            this.mReqReloadTime = 15;
        }
    }

    /**
     * The first setScreenSize call stores the values in Java, and the second passes them to native
     * code. mPackage is filled only by run(), so before the first frame nothing is requested.
     * Later, a new call either requests the first load or marks a zero-speed reset frame.
     */
    public void initialize(int w, int h, boolean stillFlag) {
        initBitmap(64);
        synchronized (mutex) {
            setScreenSize(w, h, stillFlag);
            setScreenSize(sScreenSize.x, sScreenSize.y);
            if (!this.mPackage.equals("")) {
                if (!this.mInitialized) {
                    this.mReqReload = true;
                } else {
                    this.mResetted = true;
                }
            }
        }
    }

    /**
     * Creates the bitmap only once; later sizes are ignored, so it stays 256×256 until terminate()
     * clears it.
     */
    private static void initBitmap(int fontsize) {
        if (bitmap == null) {
            int ss = fontsize * 4;
            bitmap = Bitmap.createBitmap(ss, ss, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            paint = new Paint();
            paint.setTextSize((float) fontsize);
        }
    }

    private static void setScreenSize(int w, int h, boolean stillFlag) {
        synchronized (mutex) {
            sScreenSize.x = w;
            sScreenSize.y = h;
            sStillFlag = stillFlag;
        }
    }

    int mFrameCount = 0;
    int mNow = 0;

    /**
     * Works in three steps: a snapshot under reloadMutex, then engine work under mutex, then
     * clearing flags under reloadMutex. The two locks are never held at the same time here.
     */
    public void run() {
        String packageNext = null;
        String pathNext = null;
        boolean reqReload = false;
        boolean reloaded = false;
        boolean reloadARScene = false;
        boolean allowReload = false;

        synchronized (KmyRender.reloadMutex) {
            packageNext = this.mPackageNext;
            pathNext = this.mPathNext;
            // mReqReloadTime is a frame countdown, with -1 meaning idle. reload() sets 15, so the
            // request fires on the 16th run() call after it: 15 down to 0, then 0 to -1. It then
            // parks at 0, so the request fires again on each later frame until init resets it to
            // -1.
            if (this.mReqReloadTime != -1) {
                this.mReqReloadTime--;
                if (this.mReqReloadTime == -1) {
                    reqReload = true;
                    this.mReqReloadTime = 0;
                }
            }
            allowReload = this.mAllowReloadNext;
            // The flag is only read here, and the final block clears it after this frame's work.
            if (KmyRender.sReloadARScene) {
                KmyRender.clearLinkedFaceIDList();
                reloadARScene = true;
            }
        }
        synchronized (KmyRender.mutex) {
            this.mPackage = packageNext;
            KmyRender.sPath = pathNext;
            this.mPath = pathNext;
            // A request, from initialize() or the countdown, stays until an init completes.
            this.mReqReload = this.mReqReload || reqReload;
            this.mAllowReload = allowReload;
            if (this.mInitialized) {
                if (!this.mResetted) {
                    KmyRender.entryRun(false);
                } else {
                    // A reset frame draws without advancing the game, then restores speed 1.0.
                    KmyRender.setGameSpeed(0.0f);
                    KmyRender.entryRun(false);
                    KmyRender.setGameSpeed(1.0f);
                    this.mResetted = false;
                }
                // Frames are counted per wall-clock second. When the seconds value changes, the
                // count is logged and reset.
                int now = (int) (System.currentTimeMillis() / 1000);
                this.mFrameCount++;
                if (this.mNow != now) {
                    Util.debugLog("Current FPS : " + this.mFrameCount);
                    this.mFrameCount = 0;
                    this.mNow = now;
                }
            }
            // A reload step needs all four conditions. If allow is switched off or loading starts
            // partway through, the engine stays finalized until the conditions hold again.
            if (this.mAllowReload && this.mReqReload && KmyRender.sLoading <= 0 && !Util.isUiLocked()) {
                // The first init needs mReloadCount below zero, which is true for both the idle -1
                // and the post-init -2. Empty strings are passed, not mPath or mPackage.
                if (!this.mInitialized && this.mReloadCount < 0) {
                    Util.showProgress();
                    Util.setFaceRegionEnabled(false);
                    KmyRender.clearLinkedFaceIDList();
                    KmyRender.entryInitialize( "", "" );
                    KmyRender.appInitialize("-root kmy");
                    reloaded = true;
                    this.mInitialized = true;
                    this.mReqReload = false;
                } else {
                    // A reload of a running engine spreads over frames. This frame finalizes,
                    // clears mInitialized so nothing runs or finalizes the engine again, and sets
                    // mReloadCount to 1, and the decrement below leaves 0. The next qualifying
                    // frame sees 0 and leaves -1. The frame after that initializes again.
                    if (this.mInitialized && this.mReloadCount < 0) {
                        KmyRender.appFinalize();
                        KmyRender.entryFinalize();
                        this.mInitialized = false;
                        this.mReloadCount = 1;
                    }
                }
                // This runs on every qualifying frame. After an init it turns -1 into -2, which
                // still reads as idle.
                this.mReloadCount--;
            }
        }
        synchronized (KmyRender.reloadMutex) {
            // Only a completed init returns the timer to idle. A finalize-only frame leaves it at
            // 0, so the request fires again on the next frame.
            if (reloaded) {
                this.mReqReloadTime = -1;
            }
            if (reloadARScene) {
                // Cleared only when this frame saw the flag set, so a request set during this
                // frame survives to the next one.
                KmyRender.clearReloadARSceneFlag();
            }
        }
    }

    private static void clearReloadARSceneFlag() {
        sReloadARScene = false;
    }

    /**
     * Draws one frame at game speed 0 and always restores the speed to 1.0 afterwards.
     */
    public void runWoUpdate() {
        synchronized (mutex) {
            if (this.mInitialized) {
                KmyRender.setGameSpeed(0.0f);
                KmyRender.entryRun(false);
                KmyRender.setGameSpeed(1.0f);
            }
        }
    }

    /**
     * Finalizes a live engine, resets the shared statics and recycles the glyph bitmap. The next
     * initialize() creates a new bitmap. Reload fields on the instance are not reset.
     */
    public void terminate() {
        long msec = SystemClock.uptimeMillis();
        abortLoading();
        synchronized (mutex) {
            if (this.mInitialized) {
                KmyRender.appFinalize();
                KmyRender.entryFinalize();
                this.mInitialized = false;
            }
        }
        clearStaticFields();
        termBitmap();
        Util.closeProgress();
        msec = SystemClock.uptimeMillis() - msec;
        Util.debugLog("KMY Terminate process time : " + msec);
    }

    private static void termBitmap() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * mDefaultFOV, sReloadARScene and the tool settings keep their values.
     */
    private static void clearStaticFields() {
        synchronized (KmyRender.mutex) {
            sLoading = 0;
            sStillFlag = false;
            clearLinkedFaceIDList();
            sFaceFact = 0.0f;
        }
    }

    /**
     * Returns null if a context for packageName cannot be created; the exception is printed, not
     * thrown.
     */
    public static AssetManager getAssetMgr(String packageName) {
        Context context = null;

        try {
            context = ARfunApp.getActivity().createPackageContext(packageName, Context.CONTEXT_RESTRICTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (context == null) ? null : context.getAssets();
    }


    /**
     * Uses q[0] as the scalar part and returns the Z angle in degrees (57.29578 is 180/π). The
     * identity {1,0,0,0} gives 0. A 90° turn about Z, {0.7071,0,0,0.7071}, gives atan2(1,0) = 90.
     */
    public static float getZRotateOfQuaternion(float[] q) {
        float retval = (float) Math.atan2(2.0f * ((q[1] * q[2]) + (q[0] * q[3])), ((q[0] * q[0]) + (q[1] * q[1]) - (q[2] * q[2])) - (q[3] * q[3]));
        return retval * 57.29578f;
    }

    /**
     * The first nonzero fovY becomes the default, so the offset is 1.0 on that call and then
     * current/default. The native call reads sStillFlag as last set by initialize().
     */
    public static void setScreenInfo(float fovY, float aspect) {
        synchronized (KmyRender.mutex) {
            mFieldOfViewY = fovY;
            mAspect = aspect;
            KmyRender.setScreenInfoNative(fovY, aspect, sStillFlag);
            if (mDefaultFOV == 0.0f) {
                mDefaultFOV = fovY;
            }
            KmyRender.setFovOffset(KmyRender.mFieldOfViewY / KmyRender.mDefaultFOV);
            sFaceFact = 1.7777778f / aspect;
            KmyRender.setFaceFact(KmyRender.sFaceFact);
        }
    }

    public static void setVideoMode(boolean bVideoMode) {
        synchronized (KmyRender.mutex) {
            KmyRender.setVideoModeNative(bVideoMode);
        }
    }

    /**
     * The argument is ignored; detection is always enabled and 0 is returned.
     */
    public static int setFaceRegionDetectionEnable(int enable) {
        Util.setFaceRegionEnabled(true);
        return 0;
    }

    public static boolean getReloadARScene(int dmy) {
        synchronized (KmyRender.reloadMutex) {
            return sReloadARScene;
        }
    }

    public static boolean getIsStillMode(int dmy) {
        boolean result = false;
        synchronized (KmyRender.mutex) {
            result = sStillFlag;
        }
        return result;
    }

    /**
     * Each pointer gets the code of the event's masked action: 0 down, 1 up, 2 move, 3 cancel. So
     * a POINTER_DOWN sends code 0 for every pointer, including those already down. Other actions
     * send nothing.
     */
    public void onTouchEvent(MotionEvent p_event) {
        int action = p_event.getAction();
        int pointerCount = p_event.getPointerCount();

        for (int i = 0; i < pointerCount; i++) {
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    KmyRender.entryTouchEventMulti(0, p_event.getX(i), p_event.getY(i), p_event.getPointerId(i));
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    KmyRender.entryTouchEventMulti(1, p_event.getX(i), p_event.getY(i), p_event.getPointerId(i));
                    break;
                case MotionEvent.ACTION_MOVE:
                    KmyRender.entryTouchEventMulti(2, p_event.getX(i), p_event.getY(i), p_event.getPointerId(i));
                    break;
                case MotionEvent.ACTION_CANCEL:
                    KmyRender.entryTouchEventMulti(3, p_event.getX(i), p_event.getY(i), p_event.getPointerId(i));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Passes only the first three sensor values, with type 0.
     */
    public void onSensorChanged(SensorEvent p_event) {
        KmyRender.entryAccelerometerEvent(0, p_event.values[0], p_event.values[1], p_event.values[2]);
    }

    /**
     * Only stages the values; they apply at the next run() and do not request a reload by
     * themselves.
     */
    public void setPath(String pathName, String appName) {
        synchronized (KmyRender.reloadMutex) {
            this.mPathNext = pathName;
            this.mPackageNext = appName;
        }
    }

    /**
     * Takes effect at the next run(); isAllowReload reports this staged value.
     */
    public void setAllowReload(boolean allowReload) {
        synchronized (KmyRender.reloadMutex) {
            this.mAllowReloadNext = allowReload;
        }
    }

    /**
     * Ignored while sLoading is nonzero. Setting true clears the linked face IDs right away, and
     * run() clears them again before handling the flag.
     */
    public static void setReloadARScene(boolean reloadARScene) {
        synchronized (KmyRender.reloadMutex) {
            if (sLoading == 0) {
                sReloadARScene = reloadARScene;
                if (reloadARScene)
                    clearLinkedFaceIDList();
            }
        }
    }

    public static void setAbortLoading() {
    }

    public boolean isAllowReload() {
        synchronized (KmyRender.reloadMutex) {
            return this.mAllowReloadNext;
        }
    }

    public static int getNowFaceAction(int dmy) {
        return sNowFaceAction;
    }

    public static void setNowFaceAction(int nowFaceAction) {
        sNowFaceAction = nowFaceAction;
    }

    /**
     * Doodle tool state, read through the getters; it starts as white with width 1.
     */
    private static int toolmode = 0;
    private static float[] rgb = new float[] { 1.0f, 1.0f, 1.0f };
    private static float penWidth = 1.0f;
    public static int getToolMode(int dmy) {
        return toolmode;
    }
    public static float getToolColorR(int dmy) {
        return rgb[0];
    }
    public static float getToolColorG(int dmy) {
        return rgb[1];
    }
    public static float getToolColorB(int dmy) {
        return rgb[2];
    }
    public static float getPenWidth(int dmy) {
        return penWidth;
    }
    public static void setToolMode(int _toolmode) {
        toolmode = _toolmode;
    }
    /**
     * Stores the components as given, with no range check.
     */
    public static void setDoodlePen(float r, float g, float b,float width) {
        rgb[0] = r;
        rgb[1] = g;
        rgb[2] = b;
        penWidth = width;
    }

    public static String send(String wavfile) {
        return "";
    }
    public static int count(int dmy) {
        return 0;
    }
    public static String receive(int dmy) {
        return "";
    }

    /**
     * Needs the current activity to contain R.id.editText. Empty text is returned as a single
     * space, so callers never receive an empty string.
     */
    public static String getCurrentText(int dmy) {
        final MainActivity activity = ARfunApp.getActivity();
        EditText et = (EditText)(activity.findViewById(R.id.editText));
        String text = et.getText().toString();
        if ( text.isEmpty() ){
        	text = " ";
        }
        return text;
    }

    public static void setShowTarget(boolean showTarget) {
        sShowTarget = showTarget;
    }

    private static boolean sShowTarget = false;
    public static boolean isShowTarget(int dmy) {
        return sShowTarget;
    }
}
