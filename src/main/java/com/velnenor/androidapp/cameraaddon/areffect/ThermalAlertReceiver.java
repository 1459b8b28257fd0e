/*
 * Watches the camera thermal state reported by the sysmon service and closes the app's activity
 * when the device gets too hot. bindThermalService binds the service and registers this receiver
 * for five thermal broadcast actions. On connection the current level is read once, and later
 * broadcasts drive the same decisions. Two LowTempBurnTimer instances share the activity's
 * handler: a fixed 600-second one and one whose duration the service supplies; either firing, or a
 * critical broadcast, runs finishOnThermalEvent. The mIsFinishing flag lets a finish sequence
 * start at most once per receiver.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.sonyericsson.psm.sysmonservice.ISysmonService;
import com.velnenor.androidapp.cameraaddon.arfun.ARfunApp;
import com.velnenor.androidapp.cameraaddon.arfun.R;

public class ThermalAlertReceiver extends BroadcastReceiver {

    private static final String SYSMON_SERVICE = "com.sonyericsson.psm.sysmonservice.ISysmonService";

    private static final String EXPLICIT_INTENT_SYSMON_SERVICE_PACKAGE_NAME =
            "com.sonyericsson.psm.sysmonservice";

    private static final String EXPLICIT_INTENT_SYSMON_SERVICE_CLASS_NAME =
            "com.sonyericsson.psm.sysmonservice.SysmonService";

    /**
     * Extra read from LOW_TEMP_BURN_TIMER_SET broadcasts; when it is absent the -1 default is
     * used, which set() treats as a cancel.
     */
    private static final String EXTRA_STRING_TIMEOUT_SEC = "com.sonyericsson.psm.extra.TIMEOUT_SEC";

    private static final int INVALID_LOW_TEMP_BURN_TIMEOUT_DURATION = -1;

    /**
     * 10 * 60 = 600 seconds, the duration used for the fixed timer on both the startup path and
     * the broadcast path.
     */
    private static final int FIXED_LOW_BURN_TIMEOUT_SEC = 10 * 60;

    private static final String ACTION_CAMERA_HEATED_OVER_CRITICAL =
            "com.sonyericsson.psm.action.CAMERA_HEATED_OVER_CRITICAL";

    private static final String ACTION_CAMERA_COOLED_DOWN_NORMAL =
            "com.sonyericsson.psm.action.CAMERA_COOLED_DOWN_NORMAL";

    private static final String ACTION_CAMERA_HEATED_OVER_LOW_TEMP_BURN =
            "com.sonyericsson.psm.action.CAMERA_HEATED_OVER_LOW_TEMP_BURN";

    private static final String ACTION_CAMERA_LOW_TEMP_BURN_TIMER_SET =
            "com.sonyericsson.psm.action.CAMERA_LOW_TEMP_BURN_TIMER_SET";

    private static final String ACTION_CAMERA_LOW_TEMP_BURN_TIMER_RESET =
            "com.sonyericsson.psm.action.CAMERA_LOW_TEMP_BURN_TIMER_RESET";

    private final static int CAMERA_WARNING = 603;

    private final static int CAMERA_CRITICAL = 604;

    private final static int CAMERA_WARNING_LOW_TEMP_BURN = 610;

    /**
     * Runnable that posts itself on the activity's handler; mExpiredTime holds the wall-clock
     * expiry, or UNSET_TIME when nothing is queued, so set() can compare it with the time
     * remaining.
     */
    private class LowTempBurnTimer implements Runnable {

        private static final long UNSET_TIME = -1;

        private long mExpiredTime = UNSET_TIME;

        /**
         * Set timer for thermal check. If a timer is already set, the earlier expiry is kept.
         * 
         * @param seconds target
         */
        public void set(int seconds) {
            // Zero or negative durations, including the -1 default extra, cancel any pending run
            // instead of scheduling one.
            if (seconds <= 0) {
                cancel();
                return;
            }

            final long timeoutMillis = (long) seconds * 1000;
            final boolean isAlreadySet = mExpiredTime != UNSET_TIME;
            if (isAlreadySet) {
                long leftTimeInQueue = mExpiredTime - System.currentTimeMillis();
                // An earlier expiry is already queued, no need to be overwritten
                if (timeoutMillis > leftTimeInQueue) {
                    return;
                }
            }

            // Removing the old callback first keeps this runnable queued at most once on the
            // handler.
            cancel();

            MainActivity activity = ARfunApp.getActivity();
            if (activity != null) {
                activity.mHandler.postDelayed(this, timeoutMillis);
                // With no activity nothing is posted, and mExpiredTime stays UNSET_TIME from
                // cancel().
                mExpiredTime = System.currentTimeMillis() + timeoutMillis;
            }
        }

        public void cancel() {
            mExpiredTime = UNSET_TIME;

            MainActivity activity = ARfunApp.getActivity();
            if (activity != null) {
                activity.mHandler.removeCallbacks(this);
            }
        }

        @Override
        public void run() {
            finishOnThermalEvent(mContext);
            // finishOnThermalEvent already cancels both timers; this reset also covers the case
            // where finishing was already under way and that method did nothing.
            mExpiredTime = UNSET_TIME;
        }
    }

    private static final long DELAY_FINISH_MS = 500;

    /**
     * Posted with a delay so that the recording stop, posted earlier on the same handler, runs
     * before the activity finishes.
     */
    private final Runnable mFinisher = new Runnable() {
        @Override
        public void run() {
            Activity ctx = ARfunApp.getActivity();
            if (ctx != null) {
                ctx.finish();
            }
        }
    };

    /**
     * Set when a finish sequence starts and never cleared in this class, so later thermal events
     * and startup checks do nothing.
     */
    private boolean mIsFinishing;

    private final Context mContext;

    private final ServiceConnection mServiceConnectionSysmon;

    private final LowTempBurnTimer mLowTempBurnFixedTimer;

    private final LowTempBurnTimer mLowTempBurnVariableTimer;

    private class ServiceConnectionSysmon implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mSysmonService = ISysmonService.Stub.asInterface(service);
            if (mSysmonService != null) {
                try {
                    // A failure of any remote call is only logged and the app keeps running; later
                    // broadcasts can still close it.
                    checkStartupStatus();

                } catch (Exception e) {
                    // if the service call fails
                    Util.debugLog("AR_fun", "sysmon ServiceConnection failed.", e);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mSysmonService = null;
        }
    }

    /**
     * Runs on each service connection. A CAMERA_WARNING or CAMERA_CRITICAL level closes the app at
     * once. Otherwise a positive timeout from the service arms the variable timer, and a zero
     * timeout while at CAMERA_WARNING_LOW_TEMP_BURN arms the fixed 600-second timer. A negative
     * timeout arms nothing.
     */
    private void checkStartupStatus() throws RemoteException {
        final int status = mSysmonService.getThermalLevelForCamera();
        Util.debugLog("Startup status of service[sysmon] is " + status);

        if (status == CAMERA_CRITICAL || status == CAMERA_WARNING) {
            finishOnStartup();
        } else {
            final int variableTimeoutValue =
                    mSysmonService.getCameraLowTempBurnTimeoutSec();
            if (variableTimeoutValue > 0) {
                mLowTempBurnVariableTimer.set(variableTimeoutValue);

            } else if (variableTimeoutValue == 0 && status == CAMERA_WARNING_LOW_TEMP_BURN) {
                mLowTempBurnFixedTimer.set(FIXED_LOW_BURN_TIMEOUT_SEC);
            }
        }
    }

    private ISysmonService mSysmonService;

    private boolean mIsBindSysmonService;

    public ThermalAlertReceiver(Context context) {
        mContext = context;
        mServiceConnectionSysmon = new ServiceConnectionSysmon();
        mLowTempBurnFixedTimer = new LowTempBurnTimer();
        mLowTempBurnVariableTimer = new LowTempBurnTimer();
    }

    /**
     * On Lollipop and later the service is addressed by package and class with BIND_AUTO_CREATE.
     * Earlier versions use an action intent with no flags, so this bind does not create the
     * service. The receiver is registered whether or not binding succeeded.
     */
    public void bindThermalService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Use explicit intent only for L or later.
            final Intent intent = new Intent();
            intent.setClassName(EXPLICIT_INTENT_SYSMON_SERVICE_PACKAGE_NAME,
                    EXPLICIT_INTENT_SYSMON_SERVICE_CLASS_NAME);
            mIsBindSysmonService = mContext.bindService(intent,
                    mServiceConnectionSysmon, Context.BIND_AUTO_CREATE);
        } else {
            mIsBindSysmonService = mContext.bindService(
                    new Intent(SYSMON_SERVICE),
                    mServiceConnectionSysmon, 0);
        }

        if (mIsBindSysmonService) {
            Util.debugLog("bind sysmon service");
        }else{
            mContext.unbindService(mServiceConnectionSysmon) ;
        }

        register();
    }

    /**
     * Unbinds only if the earlier bind succeeded, but unregister always runs, so this must follow
     * a bindThermalService call or unregisterReceiver throws IllegalArgumentException.
     */
    public void unbindThermalService() {
        if (mIsBindSysmonService) {
            mIsBindSysmonService = false;
            mContext.unbindService(mServiceConnectionSysmon);
            mSysmonService = null;
        }

        unregister();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // COOLED_DOWN cancels only the fixed timer and TIMER_RESET cancels only the variable one,
        // so each pair of broadcasts controls its own timer.
        final String action = intent.getAction();
        if (ACTION_CAMERA_HEATED_OVER_CRITICAL.equals(action)) {
            Util.debugLog("Overheated!");
            finishOnThermalEvent(context);
        } else if (ACTION_CAMERA_COOLED_DOWN_NORMAL.equals(action)) {
            Util.debugLog("Cool down");
            mLowTempBurnFixedTimer.cancel();
        } else if (ACTION_CAMERA_HEATED_OVER_LOW_TEMP_BURN.equals(action)) {
            Util.debugLog("Low temp burn");
            // Because set() keeps an earlier expiry, repeated low-temp-burn broadcasts never push
            // the deadline later.
            mLowTempBurnFixedTimer.set(FIXED_LOW_BURN_TIMEOUT_SEC);
        } else if (ACTION_CAMERA_LOW_TEMP_BURN_TIMER_SET.equals(action)) {
            final int timeout = intent.getIntExtra(EXTRA_STRING_TIMEOUT_SEC,
                    INVALID_LOW_TEMP_BURN_TIMEOUT_DURATION);
            Util.debugLog("Low temp burn timer set: " + timeout);
            mLowTempBurnVariableTimer.set(timeout);
        } else if (ACTION_CAMERA_LOW_TEMP_BURN_TIMER_RESET.equals(action)) {
            Util.debugLog("Low temp burn timer reset");
            mLowTempBurnVariableTimer.cancel();
        }
    }

    private void register() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_CAMERA_HEATED_OVER_CRITICAL);
        intentFilter.addAction(ACTION_CAMERA_COOLED_DOWN_NORMAL);
        intentFilter.addAction(ACTION_CAMERA_HEATED_OVER_LOW_TEMP_BURN);
        intentFilter.addAction(ACTION_CAMERA_LOW_TEMP_BURN_TIMER_SET);
        intentFilter.addAction(ACTION_CAMERA_LOW_TEMP_BURN_TIMER_RESET);

        mContext.registerReceiver(this, intentFilter);
    }

    private void unregister() {
        mLowTempBurnFixedTimer.cancel();
        mLowTempBurnVariableTimer.cancel();
        mContext.unregisterReceiver(this);
    }

    /**
     * Unlike the thermal-event path, this shows a different toast text and finishes the activity
     * at once, with no recording stop and no delay.
     */
    private void finishOnStartup() {
        if (!mIsFinishing) {
            mLowTempBurnFixedTimer.cancel();
            mLowTempBurnVariableTimer.cancel();
            mIsFinishing = true;
            MainActivity ctx = ARfunApp.getActivity();
            if (ctx != null) {
                Toast.makeText(ctx, ctx.getResources().getString(R.string.error_thermal_toast_text),
                        Toast.LENGTH_LONG).show();
                ctx.finish();
            }
        }
    }

    private void finishOnThermalEvent(Context context) {
        if (!mIsFinishing) {
            mLowTempBurnFixedTimer.cancel();
            mLowTempBurnVariableTimer.cancel();
            mIsFinishing = true;
            final MainActivity ctx = ARfunApp.getActivity();
            if (ctx != null) {
                Toast.makeText(ctx, ctx.getResources().getString(R.string.error_thermal_text),
                        Toast.LENGTH_LONG).show();

                // The recording toggle runs on the handler only if a recorder exists. mFinisher is
                // posted 500 ms later, so it runs after the toggle.
                ctx.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity now = ARfunApp.getActivity();
                        if (now != null && now.mRecorder != null) {
                            now.startOrStopRecording();
                        }
                    }
                });

                ctx.mHandler.postDelayed(mFinisher, DELAY_FINISH_MS);
            }
        }
    }
}
