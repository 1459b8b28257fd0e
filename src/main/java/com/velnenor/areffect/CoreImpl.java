/*
 * Implements the core behind the AR client: the constructor reads the host's InitParam fields by
 * reflection, wraps the host callbacks in adapters that call them reflectively, and creates the
 * native instance through applyInitMode. Activity lifecycle callbacks then drive resumeNative,
 * pauseNative and handleActivityDestroyed, while the host's rendering thread calls the Core
 * methods. Those methods check nativeHandle under lock and do nothing once it is 0. A
 * StandardUiFactoryImpl class, found by scanning the core package's dex, receives the
 * standardUiApi object, through which the standard UI resets recognition, switches camera, takes
 * pictures, changes theme and recreates the native instance. The static fields useFrontCamera,
 * pendingRunnable and lastVideoRecordingResult are shared by every instance in the process.
 */
package com.velnenor.areffect;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.velnenor.areffect.ArEffectClient.CaptureCallback;
import com.velnenor.areffect.ArEffectClient.Event;
import com.velnenor.areffect.ArEffectClient.EventListener;
import com.velnenor.areffect.ArEffectClient.InitMode;
import com.velnenor.areffect.ArEffectClient.VideoRecordingCallback;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.List;

/**
 * The implementation of {@link Core}.
 */
final class CoreImpl implements Core {
    private static final String logTag = CoreImpl.class.getSimpleName();

    /**
     * Static, so the camera choice outlives recreate() and carries over to later instances in the
     * same process; false is camera id 0 and true is camera id 1, as getCameraId and
     * setupIntentParameters report.
     */
    private static boolean useFrontCamera = false;
    /**
     * Set through setPendingRunnable and run at most once, by the next onUpdate call that finds a
     * non-zero nativeHandle, then cleared.
     */
    private static Runnable pendingRunnable = null;

    // The value returned by the host's video recording callback, or 0 if there is none.
    static int lastVideoRecordingResult = 0;

    private final NativeBridge nativeBridge;
    private final Context applicationContext;
    private final Context coreContext;
    private final Activity activity;
    private final String termsOfUse;
    private final String eula;
    private final String label;
    private final CaptureCallback captureCallback;
    /**
     * Kept as a plain Object because its class comes from the host's class loader; it is only ever
     * invoked through onEventMethod.
     */
    private final Object eventListener;
    private final VideoRecordingCallback videoRecordingCallback;

    private final Field typeField; // Event.mType field
    private final Method onEventMethod; // EventListener#onEvent()
    /**
     * A single Event instance is reused for every dispatch and its mType is overwritten each time,
     * so a listener that keeps the reference sees later types.
     */
    private final Object eventObject; // Event instance
    /**
     * Indexed by the ordinal of this core's Event.Type and filled by constant name from the host's
     * enum class; an entry is null where the host's enum has no constant of that name.
     */
    private final Object[] typeConstants; // Event.Type values

    /**
     * 0 means there is no native instance: before applyInitMode, after destroyNative, when the
     * theme permission is denied, or when nativeCreate returned 0.
     */
    private int nativeHandle;

    /**
     * Guards the creation and destruction of nativeHandle and most native calls that use it, so a
     * draw or query call cannot run against a handle that is being destroyed.
     */
    private final Object lock = new Object();
    /**
     * Set only by resumeNative and cleared only by pauseNative; it gates resetRecognition,
     * takePicture and the camera restart in changeCamera.
     */
    private boolean resumed = false;

    /**
     * Stays null until the standard UI registers a controller; until then isStandardUIEnabled
     * returns true and setStandardUIEnabled does nothing.
     */
    private StandardUiApi.StandardUiVisibilityController visibilityController = null;
    private int clientVersion = 1;

    private StandardUiApi.ThemeEntry[] themeEntries;
    /**
     * Filled by loadThemes; -1 when no catalog theme matches the label or the host package.
     */
    private int currentThemeIndex;

    private final StandardUiApi standardUiApi = new StandardUiApi() {
        // Stored per API object and copied into the NativeBridge statics each time takePicture
        // runs.
        private CaptureListener captureListener = null;

        @Override
        public void resetRecognition() {
            // Recognition is reset only while resumed, and RESET is dispatched only after the
            // native reset has been issued.
            if (nativeHandle != 0 && resumed) {
                // Reset recognition status.
                nativeBridge.nativeResetRecognition(nativeHandle);
                dispatchEvent(Event.Type.RESET);
            }
        }

        @Override
        public void changeCamera(int cameraIndex) {
            if (nativeHandle != 0) {
                // Index 0 selects the back camera and any other value selects the front one, so an
                // index of 2 also means front.
                final boolean newUseFrontCamera = (cameraIndex != 0);

                // Asking for the camera already in use does nothing and dispatches no event.
                if (useFrontCamera != newUseFrontCamera) {
                    useFrontCamera = newUseFrontCamera;

                    // Change camera to new one.
                    nativeBridge.nativeSetUseFrontCamera(nativeHandle, useFrontCamera);
                    // The native flag is always updated, but only a resumed session is restarted
                    // through pause and resume, and only then is CAMERA_CHANGED dispatched.
                    if (resumed) {
                        nativeBridge.nativePause(nativeHandle);
                        nativeBridge.nativeResume(nativeHandle, null);
                        dispatchEvent(Event.Type.CAMERA_CHANGED);
                    }
                }
            }
        }

        @Override
        public int getCameraId() {
            return (useFrontCamera ? 1 : 0);
        }

        @Override
        public float getFieldOfViewY() {
            // Held under lock so the handle cannot be destroyed between the check and the native
            // call; 0 is returned when there is no native instance.
            synchronized (lock) {
                return (nativeHandle != 0) ? nativeBridge.nativeGetFieldOfViewY(nativeHandle) : 0;
            }
        }

        @Override
        public float getStillImageFieldOfViewY() {
            synchronized (lock) {
                return (nativeHandle != 0) ? nativeBridge.nativeGetStillImageFieldOfViewY(nativeHandle) : 0;
            }
        }

        @Override
        public void takePicture(File imagePath) {
            if (nativeHandle != 0 && resumed) {
                // Hands the capture state over through static fields of NativeBridge: this
                // instance's handle, application context, surface size from the last accepted
                // onSurfaceChanged, and both callbacks. A call from another instance overwrites
                // them.
                NativeBridge.instance = nativeBridge;
                NativeBridge.handle = nativeHandle;
                NativeBridge.context = applicationContext;
                NativeBridge.width = surfaceWidth;
                NativeBridge.height = surfaceHeight;
                NativeBridge.callback = captureCallback;
                NativeBridge.captureListener = captureListener;

                nativeBridge.nativeTakePicture(nativeHandle, imagePath.toString());
            }
        }

        @Override
        public int getNumberOfThemes() {
            // The catalog is reloaded on every count query, so getThemeEntry reads the array
            // rebuilt here; an index outside the array throws ArrayIndexOutOfBoundsException.
            loadThemes();
            return themeEntries.length;
        }

        @Override
        public StandardUiApi.ThemeEntry getThemeEntry(int index) {
            return themeEntries[index];
        }

        @Override
        public void changeTheme(int index) {
            // The index refers to the catalog directly, the same order loadThemes uses for
            // themeEntries.
            final ThemeInfoLoader.ThemeInfo selectedTheme = themeCatalog.getTheme(index);

            // Start Activity of the specific Intent.
            final Intent intent = buildThemeIntent(selectedTheme);
            final List<ResolveInfo> queried = coreContext
                    .getPackageManager()
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // The activity is started only if the core package's package manager resolves at least
            // one default activity for the intent. Finishing the host activity then leads to
            // onActivityDestroyed, which releases the native instance.
            if (!queried.isEmpty()) {
                // Start appropriate Activity of this Intent.
                activity.startActivity(intent);
                activity.finish();
            } else {
                Log.w(logTag, "No matching activity for theme: " + selectedTheme.packageName);
            }
        }

        @Override
        public int getCurrentThemeIndex() {
            return currentThemeIndex;
        }

        // Copies each non-null field of the theme into a fresh intent, appends the camera status
        // extras, and then replaces all flags with FLAG_ACTIVITY_NO_ANIMATION.
        private Intent buildThemeIntent(ThemeInfoLoader.ThemeInfo theme) {
            final Intent intent = new Intent();

            if (theme.packageName != null) {
                intent.setPackage(theme.packageName);
            }
            if (theme.action != null) {
                intent.setAction(theme.action);
            }
            if (theme.categories != null) {
                for (String category : theme.categories) {
                    intent.addCategory(category);
                }
            }
            if (theme.data != null) {
                intent.setData(Uri.parse(theme.data));
            }
            if (theme.activityClassName != null) {
                intent.setClassName(theme.packageName, theme.activityClassName);
            }
            if (theme.extras != null) {
                intent.putExtras(theme.extras);
            }

            setupIntentParameters(intent);

            // Switch to the theme's activity without a transition animation.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            return intent;
        }

        @Override
        public void setupIntentParameters(Intent destIntent) {
            // The bundle carries only cameraId; applyInitMode in the core of the started activity
            // reads it back from the launching intent and removes it.
            final Bundle extras = new Bundle();

            // The camera ID.
            extras.putInt("cameraId", useFrontCamera ? 1 : 0);

            // Reflects user's last status as extra elements directly.
            destIntent.putExtra("com.velnenor.areffect.EXTRA_LAST_STATUS", extras);
        }

        @Override
        public void setCaptureListener(CaptureListener captureListener) {
            this.captureListener = captureListener;
        }

        @Override
        public Camera getCamera() {
            return (nativeHandle != 0) ? nativeBridge.nativeGetCamera(nativeHandle) : null;
        }

        @Override
        public int getDeviceOrientation() {
            return (nativeHandle != 0) ? nativeBridge.nativeGetDeviceOrientation(nativeHandle) : 0;
        }

        // Pauses first when resumed, so pauseNative clears resumed and pauses native before
        // destruction. A new handle is then created with the new mode and resumed only if the old
        // one was. If nativeCreate returns 0, resumeNative only logs.
        @Override
        public void recreate(InitMode newInitMode) {
            if (nativeHandle != 0) {
                final boolean wasResumed = resumed;

                // Destroy the native resources.
                if (wasResumed) {
                    pauseNative();
                }
                destroyNative();

                // Create a new one.
                applyInitMode(newInitMode);

                // Resume if it was onResume()ed before.
                if (wasResumed) {
                    resumeNative();
                }
            }
        }

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public Context getCoreContext() {
            return coreContext;
        }

        @Override
        public String getTermsOfUse() {
            return termsOfUse;
        }

        @Override
        public String getEula() {
            return eula;
        }

        @Override
        public int onStartVideoRecording() {
            // The host callback runs before the native start and outside lock, and its result is
            // kept in the static field rather than returned; the method returns the native result,
            // or 0 without a handle.
            if (videoRecordingCallback != null) {
                lastVideoRecordingResult = videoRecordingCallback.onStartVideoRecording();
            } else {
                lastVideoRecordingResult = 0;
            }

            synchronized (lock) {
                if (nativeHandle != 0) {
                    return nativeBridge.nativeOnStartVideoRecording(nativeHandle);
                }
                return 0;
            }
        }

        @Override
        public void onEndVideoRecording() {
            // The host is notified before the native recording is ended.
            if (videoRecordingCallback != null) {
                videoRecordingCallback.onEndVideoRecording();
            }
            
            synchronized (lock) {
                if (nativeHandle != 0) {
                    nativeBridge.nativeOnEndVideoRecording(nativeHandle);
                }
            }
        }

        @Override
        public void onMenuButtonPressed() {
            // Dispatched whether or not a native instance exists or is resumed.
            dispatchEvent(Event.Type.MENU_BUTTON_PRESSED);
        }

        @Override
        public void setStandardUiVisibilityController(StandardUiVisibilityController controller) {
            visibilityController = controller;
        }

        @Override
        public int getClientVersion() {
            return clientVersion;
        }
    };

    /**
     * Updated only by onSurfaceChanged calls made while a handle exists; takePicture passes these
     * values to NativeBridge.
     */
    private int surfaceWidth;
    private int surfaceHeight;

    private final ThemeInfoLoader themeCatalog;
    private final StatusOverlayUpdater statusOverlayUpdater;

    // The life cycle manager of native resources on Activity's life cycle.
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks
            = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // These callbacks fire for every activity in the application, so the identity check
            // limits them to the host activity.
            if (activity == CoreImpl.this.activity) {
                resumeNative();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (activity == CoreImpl.this.activity) {
                pauseNative();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity == CoreImpl.this.activity) {
                handleActivityDestroyed();
            }
        }
    };

    /**
     * Accepts only an initParam whose runtime class name is exactly ArEffectClient$InitParam, a
     * client version of at least 1 and a non-null core context; anything else throws
     * IllegalArgumentException with the rejected values in its message.
     */
    CoreImpl(Context coreContext, int clientVersion, Object initParam) {
        if (coreContext != null && clientVersion >= 1 && initParam != null
                && initParam.getClass().getName().equals(
                        "com.velnenor.areffect.ArEffectClient$InitParam")) {
            this.clientVersion = clientVersion;

            // Retrieve parameters that were directly stored in initParam.
            final Activity activity = (Activity) Reflections.getFieldValue(initParam, "mActivity");
            // Read as Enum<?> because the host's enum class may come from another class loader;
            // applyInitMode therefore compares constants by name.
            final Enum<?> initMode = (Enum<?>) Reflections.getFieldValue(initParam, "mInitMode");
            final String termsOfUse = (String) Reflections.getFieldValue(initParam, "mTermsOfUse");
            final String eula = (String) Reflections.getFieldValue(initParam, "mEula");
            final String label = (String) Reflections.getFieldValue(initParam, "mLabel");
            final Object captureCallbackObj
                    = Reflections.getFieldValue(initParam, "mCaptureCallback");
            final Object eventListenerObj = Reflections.getFieldValue(initParam, "mEventListener");
            final Object videoRecordingObj
                    = Reflections.getFieldValue(initParam, "mVideoRecordingCallback");

            nativeBridge = new NativeBridge();

            // The application context comes from mActivity, so a null activity fails here with a
            // NullPointerException.
            this.applicationContext = activity.getApplicationContext();
            this.coreContext = coreContext;
            this.activity = activity;
            this.termsOfUse = termsOfUse;
            this.eula = eula;
            this.label = label;
            // The host's methods are looked up once, when the adapter is built, and then invoked
            // reflectively on every frame callback.
            this.captureCallback = (captureCallbackObj == null) ? null : new CaptureCallback() {
                // Pays attention to class loaders as those are used in the context of
                // host application side.

                private final Method prepareFrameMethod;
                private final Method drawFrameMethod;
                private final Method drawFinishedMethod;

                {
                    prepareFrameMethod = Reflections.findMethod(captureCallbackObj.getClass(),
                            "onPrepareFrame", int.class, int.class);
                    drawFrameMethod = Reflections.findMethod(captureCallbackObj.getClass(),
                            "onDrawFrame");
                    drawFinishedMethod = Reflections.findMethod(captureCallbackObj.getClass(),
                            "onDrawFinished");
                }

                @Override
                public void onPrepareFrame(int width, int height) {
                    Reflections.invokeMethod(captureCallbackObj, prepareFrameMethod,
                            Integer.valueOf(width), Integer.valueOf(height));
                }

                @Override
                public void onDrawFrame() {
                    Reflections.invokeMethod(captureCallbackObj, drawFrameMethod);
                }

                @Override
                public void onDrawFinished() {
                    Reflections.invokeMethod(captureCallbackObj, drawFinishedMethod);
                }
            };
            this.eventListener = eventListenerObj;
            this.videoRecordingCallback = (videoRecordingObj == null) ? null :
                    new VideoRecordingCallback() {

                // Pays attention to class loaders as those are used in the context of
                // host application side.

                private final Method startVideoRecordingMethod;
                private final Method endVideoRecordingMethod;

                {
                    startVideoRecordingMethod = Reflections.findMethod(
                            videoRecordingObj.getClass(), "onStartVideoRecording");
                    endVideoRecordingMethod = Reflections.findMethod(
                            videoRecordingObj.getClass(), "onEndVideoRecording");
                }

                @Override
                public int onStartVideoRecording() {
                    // The host's int result comes back boxed from the reflective call and is
                    // unboxed here.
                    return (Integer) Reflections.invokeMethod(
                            videoRecordingObj, startVideoRecordingMethod);
                }

                @Override
                public void onEndVideoRecording() {
                    Reflections.invokeMethod(videoRecordingObj, endVideoRecordingMethod);
                }
            };

            // Use {app's context}.getClassLoader() in order to load these classes and use its
            // fields and methods for passing into the future constructor calling.
            final Class<?> eventClass = Reflections.loadClass(
                    Event.class, this.applicationContext);
            final Class<?> eventTypeEnum = Reflections.loadClass(
                    Event.Type.class, this.applicationContext);
            final Class<?> eventListenerClass = Reflections.loadClass(
                    EventListener.class, this.applicationContext);

            // These reflective handles let dispatchEvent build and deliver events in the host's
            // class loader.
            typeField = Reflections.findField(eventClass, "mType");
            onEventMethod = Reflections.findMethod(eventListenerClass, "onEvent", eventClass);
            eventObject = Reflections.newInstance(eventClass);
            // The table is sized from this core's own enum, so constants the host lacks stay null
            // rather than shifting the indices.
            typeConstants = new Object[Event.Type.values().length];
            for (int i = 0; i < typeConstants.length; ++i) {
                try {
                    typeConstants[i] = Reflections.getStaticField(eventTypeEnum,
                            Event.Type.values()[i].name());
                } catch (BridgeException e) {
                    // A missing constant leaves a null entry, and dispatchEvent then sets mType to
                    // null for that event.
                    typeConstants[i] = null;
                }
            }

            // Themes are loaded before the permission check, so the entries exist even on the
            // early-return path.
            themeCatalog = new ThemeInfoLoader(this.coreContext);
            loadThemes();
            this.statusOverlayUpdater = null;

            // Check if the host application has the theme permission.
            if (this.coreContext.getPackageManager()
                        .checkPermission("com.velnenor.areffect.permission.THEME",
                                this.applicationContext.getPackageName())
                    == PackageManager.PERMISSION_DENIED) {
                PermissionErrorDialog.newInstance(1, this.coreContext).show(
                        this.activity.getFragmentManager(), "dialog");
                nativeHandle = 0;
                return;
            }

            // Registered only after the permission check passes, and removed in
            // handleActivityDestroyed.
            this.activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);

            // Search "StandardUiFactoryImpl" class in the core package in order
            // to launch the "StandardUI" extension.
            final String sourcePath = this.coreContext.getApplicationInfo().sourceDir;
            final DexFile dexFile;
            try {
                dexFile = new DexFile(new File(sourcePath));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            final Enumeration<String> entries = dexFile.entries();
            String factoryClassName = null;
            while (entries.hasMoreElements()) {
                final String entryName = entries.nextElement();
                if (entryName.endsWith(".StandardUiFactoryImpl")) {
                    factoryClassName = entryName;
                    break;
                }
            }
            try {
                dexFile.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            // A missing factory aborts construction. The standard UI is created before
            // applyInitMode, so it receives the API while nativeHandle is still 0.
            if (factoryClassName != null) {
                StandardUiFactory standardUiFactory = (StandardUiFactory)
                        Reflections.newInstanceByName(factoryClassName);
                standardUiFactory.createStandardUi(standardUiApi);
            } else {
                throw new RuntimeException("StandardUiFactoryImpl class not found");
            }

            applyInitMode(initMode);

            // Resume right away if the activity is already shown.
            if (this.activity.getWindow().getDecorView().isShown()) {
                resumeNative();
            }
        } else {
            String message = "coreContext = " + coreContext + ", clientVersion = " + clientVersion;
            message += ((initParam == null)
                ? ", initParam = null"
                : ", initParam's Class = " + initParam.getClass().getName());
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * The last theme whose label equals the host's label wins. A theme from the host's package is
     * taken only if no label match has been found yet. With themes [host package, matching label]
     * the index is 1; with [matching label, host package] it is 0.
     */
    private void loadThemes() {
        // Build the theme entries and find the index of the current theme.
        themeEntries = new StandardUiApi.ThemeEntry[themeCatalog.getThemeCount()];
        int idx = -1;
        for (int i = 0; i < themeEntries.length; ++i) {
            final ThemeInfoLoader.ThemeInfo theme = themeCatalog.getTheme(i);
            final StandardUiApi.ThemeEntry themeEntry = new StandardUiApi.ThemeEntry();
            themeEntry.mLabel = theme.label;
            themeEntry.mIcon = theme.icon;
            themeEntries[i] = themeEntry;
            if (label != null && label.equals(theme.label)) {
                idx = i;
            }
            if (applicationContext.getPackageName().equals(theme.packageName) && idx == -1) {
                idx = i;
            }
        }
        currentThemeIndex = idx;
    }

    private void applyInitMode(Enum<?> initMode) {
        // Convert initMode value to the corresponding value for native.
        final int nativeInitMode;
        // A null mode defaults to HFG, giving native value 1; VFG gives 2; any other constant name
        // throws RuntimeException.
        if (initMode == null || InitMode.HFG.name().equals(initMode.name())) {
            nativeInitMode = 1;
        } else if (InitMode.VFG.name().equals(initMode.name())) {
            nativeInitMode = 2;
        } else {
            throw new RuntimeException("unexpected value: " + initMode);
        }

        // Initialize native resources with the new init mode.
        synchronized (lock) {
            nativeHandle = nativeBridge.nativeCreate(applicationContext, nativeInitMode);
        }

        // When nativeCreate returns 0, no camera or render-target settings are applied.
        if (nativeHandle != 0) {
            // Restore the last camera selection passed in the launching intent.
            final Intent intent = activity.getIntent();
            if (intent != null) {
                final Bundle extras = intent.getBundleExtra("com.velnenor.areffect.EXTRA_LAST_STATUS");
                if (extras != null) {
                    // A bundle without cameraId yields 0, which selects the back camera.
                    useFrontCamera = extras.getInt("cameraId") != 0;
                    // Read once, so recreate() keeps the camera chosen since.
                    intent.removeExtra("com.velnenor.areffect.EXTRA_LAST_STATUS");
                }
            }
            // Only a front selection is sent here; with useFrontCamera false no camera call is
            // made.
            if (useFrontCamera) {
                nativeBridge.nativeSetUseFrontCamera(nativeHandle, useFrontCamera);
            }
            // A custom render target is requested whenever the host package differs from the core
            // package.
            final boolean useCustomRenderTarget
                    = !applicationContext.getPackageName().equals(coreContext.getPackageName());
            nativeBridge.nativeSetUseCustomRenderTarget(nativeHandle, useCustomRenderTarget);
        }
    }

    /**
     * The surface is destroyed before the instance itself, and the handle is zeroed under the same
     * lock, so later Core calls skip native work.
     */
    private void destroyNative() {
        synchronized (lock) {
            nativeBridge.nativeDestroySurface(nativeHandle);
            nativeBridge.nativeDestroy(nativeHandle);
            nativeHandle = 0;
        }
    }

    /**
     * Runs once the host activity is destroyed; it releases native resources and removes this
     * object's lifecycle callbacks.
     */
    private void handleActivityDestroyed() {
        if (nativeHandle == 0) {
            // Actually, there are no ways to process this case.
            Log.d(logTag, "onDestroy() was illegally called or maybe initialize has been omitted unexpectedly");
        } else {
            destroyNative();
            activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    /**
     * Resumes only an existing, paused instance, so a repeated resume only logs; resumed is set
     * after the native call.
     */
    private void resumeNative() {
        if (nativeHandle == 0 || resumed) {
            // Not initialized or already resumed, so just log it.
            Log.d(logTag, "onResume() was illegally called or maybe last onPause() has been omitted unexpectedly");
        } else {
            nativeBridge.nativeResume(nativeHandle, null);
            resumed = true;
        }
    }

    /**
     * resumed is cleared before taking lock, and the handle is checked again inside it in case the
     * instance was destroyed in between.
     */
    private void pauseNative() {
        if (nativeHandle == 0 || !resumed) {
            // Not initialized or not resumed, so just log it.
            Log.d(logTag, "onPause() was illegally called or maybe last onResume() has been omitted unexpectedly");
        } else {
            resumed = false;
            synchronized (lock) {
                // It's possible that onDestroy() is called before this call.
                if (nativeHandle != 0) {
                    nativeBridge.nativePause(nativeHandle);
                }
            }
        }
    }

    @Override
    public void onSurfaceCreated() {
        synchronized (lock) {
            // It's possible that onDestroy() is called before this call.
            if (nativeHandle != 0) {
                nativeBridge.nativeSurfaceCreated(nativeHandle);
            }
        }
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        // The arguments are validated before the handle check, so a zero or negative size throws
        // even when there is no native instance.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("width=" + width + " height=" + height);
        }
        synchronized (lock) {
            // It's possible that onDestroy() is called before this call.
            if (nativeHandle != 0) {
                surfaceWidth = width;
                surfaceHeight = height;
                nativeBridge.nativeSurfaceChanged(nativeHandle, width, height);
            }
        }
    }

    @Override
    public void onUpdate() {
        synchronized (lock) {
            // It's possible that onDestroy() is called before this call.
            if (nativeHandle != 0 && pendingRunnable != null) {
                pendingRunnable.run();
                pendingRunnable = null;
            }
        }
    }

    @Override
    public void onDrawFrame() {
        synchronized (lock) {
            // It's possible that onDestroy() is called before this call.
            if (nativeHandle != 0) {
                nativeBridge.nativeDrawFrame(nativeHandle);
            }
        }
    }

    @Override
    public void onEndDrawFrame() {
        synchronized (lock) {
            // It's possible that onDestroy() is called before this call.
            if (nativeHandle != 0) {
                nativeBridge.nativeEndDrawFrame(nativeHandle);
            }
        }
    }

    @Override
    public void onRecordAudio(int audioBufAddr, int audioBufSize, int numChannels) {
        // The arguments are validated before the handle check, so invalid buffers throw even when
        // there is no native instance.
        if (audioBufAddr == 0 || audioBufSize <= 0 || numChannels <= 0) {
            throw new IllegalArgumentException("audioBufAddr=" + audioBufAddr + " audioBufSize=" + audioBufSize + " numChannels=" + numChannels);
        }

        synchronized (lock) {
            // It's possible that onDestroy() is called before this call.
            if (nativeHandle != 0) {
                nativeBridge.nativeRecordAudio(nativeHandle, audioBufAddr, audioBufSize, numChannels);
            }
        }
    }

    @Override
    public void onDestroySurface() {
        synchronized (lock) {
            // It's possible that onDestroy() is called before this call.
            if (nativeHandle != 0) {
                nativeBridge.nativeDestroySurface(nativeHandle);
            }
        }
    }

    @Override
    public void getStatus(int statusBufAddr) {
        // A zero address throws before the handle check; with no handle a valid address is left
        // untouched.
        if (statusBufAddr == 0) {
            throw new IllegalArgumentException("statusBufAddr=" + statusBufAddr);
        }

        synchronized (lock) {
            // It's possible that onDestroy() is called before this call.
            if (nativeHandle != 0) {
                nativeBridge.nativeGetRecognitionResult(nativeHandle, statusBufAddr);
            }
        }
    }

    @Override
    public boolean isStandardUIEnabled() {
        // Returns true until the standard UI has registered a visibility controller.
        return (visibilityController != null) ?
                visibilityController.isStandardUIEnabled() : true;
    }

    @Override
    public void setStandardUIEnabled(boolean enable) {
        if (visibilityController != null) {
            visibilityController.setStandardUIEnabled(enable);
        }
    }

    //===============
    // Local Methods
    //===============

    static int getVersion() {
        // CoreFactory.getCoreVersion reports this value to clients.
        return 2;
    }

    // Passes the event to the host's listener through reflection.
    private void dispatchEvent(Event.Type eventType) {
        // Without a listener nothing happens. Otherwise the shared event's mType is set to the
        // host constant matching the ordinal and the host's onEvent is called with that same event
        // object.
        if (eventListener != null) {
            Reflections.setField(eventObject, typeField, typeConstants[eventType.ordinal()]);
            Reflections.invokeMethod(eventListener, onEventMethod, eventObject);
        }
    }

    /**
     * Replaces any runnable that onUpdate has not yet run; the field is static, so the next
     * onUpdate of any instance with a handle runs it.
     */
    static void setPendingRunnable(Runnable runnable) {
        pendingRunnable = runnable;
    }

    int getCameraFrameCount() {
        // Returns -1 when there is no native instance; the handle is read without lock.
        return (nativeHandle != 0) ? nativeBridge.nativeCameraFrameCount(nativeHandle) : -1;
    }

    int getState() {
        // Returns -1 when there is no native instance, like getCameraFrameCount.
        return (nativeHandle != 0) ? nativeBridge.nativeState(nativeHandle) : -1;
    }
}
