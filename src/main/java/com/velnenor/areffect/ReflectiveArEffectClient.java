/*
 * Connects to the AR Effect Engine in a separate package through reflection. The constructor finds
 * broadcast receivers for the core-info action, keeps a package whose signing certificate's
 * SHA-256 digest equals KeyBytes.getKey(), loads its CoreFactory through that package's context,
 * creates the core and caches one Method per engine call. When no package matches, or the core
 * reports version 1, it shows a VersionErrorDialog and falls back to a plain Object: calls without
 * arguments bind to hashCode and the others stay null, so each interface method still runs without
 * the engine. Each public method forwards to its cached Method on core.
 */
package com.velnenor.areffect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

/**
 * A thin client for AR Effect Engine that communicates with the AR Effect Engine apk through
 * reflection calls.
 */
final class ReflectiveArEffectClient implements ArEffectClient {
    /**
     * Either the engine's core object or, in fallback, a plain Object that only the hashCode
     * handles are invoked on.
     */
    private final Object core;

    private final Activity activity;

    /**
     * Reference to a method on core.
     */
    private final Method onSurfaceCreatedMethod;

    /**
     * Reference to a method on core.
     */
    private final Method onSurfaceChangedMethod;

    /**
     * Reference to a method on core.
     */
    private final Method onUpdateMethod;

    /**
     * Reference to a method on core.
     */
    private final Method onDrawFrameMethod;

    /**
     * Reference to a method on core.
     */
    private final Method onEndDrawFrameMethod;

    /**
     * Reference to a method on core.
     */
    private final Method onRecordAudioMethod;

    /**
     * Reference to a method on core.
     */
    private final Method onDestroySurfaceMethod;

    /**
     * Reference to a method on core.
     */
    private final Method getStatusMethod;

    /**
     * Reference to a method on core.
     */
    private final Method isStandardUIEnabledMethod;

    /**
     * Reference to a method on core.
     */
    private final Method setStandardUIEnabledMethod;

    /**
     * Constructs a client that communicates with the AR Effect Engine apk through reflection
     * calls.
     *
     * @param initParam
     *            init param provided by the client with data needed for initialization of AR Effect
     *            Engine.
     */
    public ReflectiveArEffectClient(final InitParam initParam) {
        // Rejects a null parameter or a null mode or activity, naming which values were null in
        // the message.
        if (initParam == null ||
                initParam.mInitMode == null || initParam.mActivity == null) {
            String strParam = null;
            if (initParam == null) {
                strParam = "initParam = null";
            } else {
                strParam = "initParam.mInitMode = " + initParam.mInitMode
                        + ", initParam.mActivity = " + initParam.mActivity;
            }
            throw new IllegalArgumentException(strParam);
        }

        activity = initParam.mActivity;
        Context context = initParam.mActivity.getApplicationContext();

        Intent intent = new Intent("com.velnenor.areffect.ACTION_CORE_INFO");
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfoList =
                packageManager.queryBroadcastReceivers(intent, PackageManager.GET_META_DATA);

        ResolveInfo resolveInfoToUse = null;
        // Set when any signature of any candidate fails to match; it is read only when no match
        // was found, to tell "engine present but wrongly signed" (type 2) from "no engine found"
        // (type 1).
        boolean checkNoneOfCorrectKey = false;
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        // The loop does not stop on a match, so when several packages match, the last one listed
        // is used.
        for (ResolveInfo resolveInfo : resolveInfoList) {
            PackageInfo packageInfo;
            try {
                packageInfo =
                        packageManager.getPackageInfo(
                                resolveInfo.activityInfo.applicationInfo.packageName,
                                PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException e) {
                // A package that vanished between the query and this lookup aborts construction
                // with an unchecked exception.
                throw new RuntimeException(e);
            }

            for (Signature signature : packageInfo.signatures) {
                // digest() resets the MessageDigest after each call, so one instance can be reused
                // for every signature.
                if (Arrays.equals(messageDigest.digest(signature.toByteArray()), KeyBytes.getKey())) {
                    resolveInfoToUse = resolveInfo;
                } else {
                    checkNoneOfCorrectKey = true;
                }
            }
        }

        if(resolveInfoToUse == null){
            if (checkNoneOfCorrectKey) {
                VersionErrorDialog.newInstance(2)
                .show(activity.getFragmentManager(), "dialog");
            } else {
                VersionErrorDialog.newInstance(1)
                .show(activity.getFragmentManager(), "dialog");
            }
            // Let AR Effect Engine continue using Object to invoke methods so
            // that no crash occurs.
            core = new Object();
            // hashCode takes no arguments and is valid on any Object, so the no-argument calls do
            // nothing harmful; handles for calls with arguments stay null and their callers skip
            // them.
            Method hashCode = Reflections.findMethod(Object.class, "hashCode", new Class[0]);
            onSurfaceCreatedMethod = hashCode;
            onSurfaceChangedMethod = null;
            onUpdateMethod = hashCode;
            onDrawFrameMethod = hashCode;
            onEndDrawFrameMethod = hashCode;
            onRecordAudioMethod = null;
            onDestroySurfaceMethod = hashCode;
            getStatusMethod = null;
            isStandardUIEnabledMethod = null;
            setStandardUIEnabledMethod = null;
        } else {
            // The class below is loaded through this context of the engine package rather than the
            // host app's context.
            context = Reflections.createPackageContext(
                    context, resolveInfoToUse.activityInfo.applicationInfo.packageName);
            Class<?> coreFactoryClass =
                    Reflections.loadClass("com.velnenor.areffect.CoreFactory", context);
            // A core version of 1 is treated as incompatible and gets the same fallback as a
            // missing engine.
            int coreVersion = (Integer) Reflections.callStaticMethod(
                    coreFactoryClass, "getCoreVersion", new Object[0]);
            if (coreVersion == 1) {
                VersionErrorDialog.newInstance(3)
                    .show(activity.getFragmentManager(), "dialog");
                // Let AR Effect Engine continue using Object to invoke methods
                // so that no crash occurs.
                core = new Object();
                Method hashCode = Reflections.findMethod(Object.class, "hashCode", new Class[0]);
                onSurfaceCreatedMethod = hashCode;
                onSurfaceChangedMethod = null;
                onUpdateMethod = hashCode;
                onDrawFrameMethod = hashCode;
                onEndDrawFrameMethod = hashCode;
                onRecordAudioMethod = null;
                onDestroySurfaceMethod = hashCode;
                getStatusMethod = null;
                isStandardUIEnabledMethod = null;
                setStandardUIEnabledMethod = null;
            } else {
                Method createCoreMethod =
                        Reflections.findMethod(coreFactoryClass, "createCore",
                                new Class[] {Context.class, int.class, Object.class});
                // The core is built from the engine's context, the fixed value 2 and the whole
                // initParam passed as an Object.
                core =
                        Reflections.invokeStatic(createCoreMethod,
                                context, 2, initParam);
                onSurfaceCreatedMethod = Reflections.findMethod(core.getClass(), "onSurfaceCreated", new Class[0]);
                onSurfaceChangedMethod =
                        Reflections.findMethod(core.getClass(), "onSurfaceChanged", new Class[] {int.class, int.class});
                onUpdateMethod = Reflections.findMethod(core.getClass(), "onUpdate", new Class[0]);
                onDrawFrameMethod = Reflections.findMethod(core.getClass(), "onDrawFrame", new Class[0]);
                onEndDrawFrameMethod = Reflections.findMethod(core.getClass(), "onEndDrawFrame", new Class[0]);
                onRecordAudioMethod =
                        Reflections.findMethod(core.getClass(), "onRecordAudio",
                                new Class[] {int.class, int.class, int.class});
                onDestroySurfaceMethod = Reflections.findMethod(core.getClass(), "onDestroySurface", new Class[0]);
                getStatusMethod =
                        Reflections.findMethod(core.getClass(), "getStatus", new Class[] {int.class});
                isStandardUIEnabledMethod =
                        Reflections.findMethod(core.getClass(), "isStandardUIEnabled", new Class[0]);
                setStandardUIEnabledMethod =
                        Reflections.findMethod(core.getClass(), "setStandardUIEnabled", new Class[] {boolean.class});
            }
        }
    }

    @Override
    public void onSurfaceCreated() {
        Reflections.invokeMethod(core, onSurfaceCreatedMethod);
    }

    @Override
    public void onSurfaceChanged(final int width, final int height) {
        // Validation happens before the fallback check, so a non-positive size throws even when no
        // engine is loaded.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("width=" + width + " height=" + height);
        }

        if (onSurfaceChangedMethod != null) {
            Reflections.invokeMethod(core, onSurfaceChangedMethod, width, height);
        }
    }

    @Override
    public void onUpdate() {
        Reflections.invokeMethod(core, onUpdateMethod);
    }

    @Override
    public void onDrawFrame() {
        Reflections.invokeMethod(core, onDrawFrameMethod);
    }

    @Override
    public void onEndDrawFrame() {
        Reflections.invokeMethod(core, onEndDrawFrameMethod);
    }

    @Override
    public void onRecordAudio(final int audioBufAddr, final int audioBufSize, final int numChannels) {
        // As with the surface size, bad arguments throw even in fallback mode, where the call is
        // then skipped.
        if (audioBufAddr == 0 || audioBufSize <= 0 || numChannels <= 0) {
            throw new IllegalArgumentException("audioBufAddr=" + audioBufAddr + " audioBufSize="
                    + audioBufSize + " numChannels=" + numChannels);
        }

        if (onRecordAudioMethod != null) {
            Reflections.invokeMethod(core, onRecordAudioMethod, audioBufAddr, audioBufSize, numChannels);
        }
    }

    @Override
    public void onDestroySurface() {
        Reflections.invokeMethod(core, onDestroySurfaceMethod);
    }

    @Override
    public void getStatus(final int statusBufAddr) {
        if (statusBufAddr == 0) {
            throw new IllegalArgumentException("statusBufAddr=" + statusBufAddr);
        }

        // In fallback mode this returns quietly; otherwise the status is requested only while the
        // standard UI is enabled.
        if (getStatusMethod == null) {
            return;
        }

        if (isStandardUIEnabled()) {
            Reflections.invokeMethod(core, getStatusMethod, statusBufAddr);
        }
    }

    @Override
    public boolean isStandardUIEnabled() {
        // Reports false when the engine does not provide the method; the engine's Boolean result
        // is unboxed.
        return isStandardUIEnabledMethod != null ?
                (Boolean) Reflections.invokeMethod(core, isStandardUIEnabledMethod) : false;
    }

    @Override
    public void setStandardUIEnabled(final boolean enable) {
        if (setStandardUIEnabledMethod != null) {
            Reflections.invokeMethod(core, setStandardUIEnabledMethod, enable);
        }
    }
}
