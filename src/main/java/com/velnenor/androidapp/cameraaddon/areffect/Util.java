/*
 * Static helpers that the app's main activity and its rendering code share, reached mostly through
 * ARfunApp.getActivity(). They cover debug logging, a UI lock countdown, storage checks and file
 * naming for photos and movies, preference storage, audio focus, accessibility and device checks,
 * and analytics reporting. State is kept in static fields: the lock counter used by checkAndLockUI
 * and unlockUI, a recognition clock written by init, resetRecognitionTimer and recognized and read
 * by sendEventGav2, an action tally flushed by sendActionCount, and an auto-exit Timer restarted
 * by extendTimer. init and setupGav2 set that state up and are meant to run before the calls that
 * depend on it.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.drararel.kmy.KmyRender;
import com.velnenor.androidapp.cameraaddon.arfun.ARfunApp;
import com.velnenor.androidapp.cameraaddon.arfun.R;
import com.velnenor.gahelper.GaHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class Util {
/**
 * Compile-time constant that gates every debugLog overload; while it is false, those methods do
 * nothing.
 */
public static final boolean DEBUGGING = false;
public static final boolean TRACKING = true;
public static final String TAG = "AR_fun";
/**
 * Pictures and movies use the same folder under DCIM, so the name collision check in genFileName,
 * which always looks in getPictPath, covers both kinds of file.
 */
private static final String PICT_PATH = "/XPERIA/AR_FUN";
private static final String MOV_PATH = "/XPERIA/AR_FUN";
private static final String FILE_NAME_PREFIX = "AR_FUN_";
/**
 * Time after the most recent extendTimer call before the activity is finished.
 */
private static final int EXIT_TIMER_DELAY = 180000; // 3min
/**
 * Lock countdown: checkAndLockUI sets it to 8 and each unlockUI lowers it by one. The UI counts as
 * locked while it is above zero.
 */
private static int sUiLocked = 0;
private static GaHelper sHelper;
/**
 * Moment recognition timing began, set by init and resetRecognitionTimer.
 */
private static long sStartTime;
/**
 * Moment of the first successful recognition since the last reset, or -1 until then.
 */
private static long sNowTime;
/**
 * One-shot flag, so that only the first recognized call after a reset sends the analytics event.
 */
private static boolean sFirstRecognize;
/**
 * Number of doAction calls since the last sendActionCount.
 */
private static int sActionCount;
private static Timer sTimer;
/** A mutex object for sTimer. */
private static final Object sTimerMutex = new Object();
/**
* To guarantee mutual exclusion for the GL thread and the UI thread.
*/
private static final Object sGLMutex = new Object();
/**
 * Whether this class holds audio focus, so that muteSound asks for it only once until unmuteSound
 * gives it up.
 */
private static boolean sAudioFocusGranted;
/**
 * 60 × 1024 × 1024 bytes.
 */
public static final long MIN_FREESPACE_OF_SD = 62914560; // 60MB
/**
 * Caps at three the number of threads that can be opening a connection in createRemoteDrawable at
 * the same time.
 */
private static Semaphore sSemaphore = new Semaphore(3);

/**
 * Thread that passes one file path to MediaScannerConnection so the media store lists it. A null
 * MIME array lets the scanner work out the type, and a null callback means no completion notice.
 */
private static class ScanThread extends Thread {

    private String mFilePath;

    private void scanFile(String filePath) {
        MediaScannerConnection.scanFile(ARfunApp.getActivity(), new String[] {
            filePath
        }, null, null);
    }

    public ScanThread(String file) {
        mFilePath = file;
    }

    @Override
    public void run() {
        scanFile(mFilePath);
    }
}

/**
 * Restarts the recognition clock and clears the lock counter and the audio focus flag. It does not
 * call abandonAudioFocus, and it leaves sFirstRecognize and sActionCount untouched.
 */
public static void init() {
    sStartTime = System.currentTimeMillis();
    sNowTime = -1;
    sUiLocked = 0;
    sAudioFocusGranted = false;
}

public static void debugLog(String tag, String text) {
    if (DEBUGGING) {
        // Frame 1 is the caller of debugLog, so the prefix names the calling class and line, for
        // example "(MainActivity:120) text".
        StackTraceElement element = new Throwable().getStackTrace()[1];
        String className = element.getClassName();
        int pos = className.lastIndexOf('.');
        if (pos >= 0) {
            className = className.substring(pos + 1);
        }
        String location = "(" + className + ":" + element.getLineNumber() + ") ";

        Log.d(tag + ">>", location + text);
    }
}

/**
 * Same caller prefix as above, with the exception's toString placed between the location and the
 * message, under the tag suffix ">> ERROR: ".
 */
public static void debugLog(String tag, String string, Exception e) {
    if (DEBUGGING) {
        StackTraceElement element = new Throwable().getStackTrace()[1];
        String className = element.getClassName();
        int pos = className.lastIndexOf('.');
        if (pos >= 0) {
            className = className.substring(pos + 1);
        }
        String location = "(" + className + ":" + element.getLineNumber() + ") "
                + e.toString();

        Log.d(tag + ">> ERROR: ", location + string);
    }
}

/**
 * Caller-prefixed debug line under the class-wide TAG.
 */
public static void debugLog(String string) {
    if (DEBUGGING) {
        StackTraceElement element = new Throwable().getStackTrace()[1];
        String className = element.getClassName();
        int pos = className.lastIndexOf('.');
        if (pos >= 0) {
            className = className.substring(pos + 1);
        }
        String location = "(" + className + ":" + element.getLineNumber() + ") ";

        Log.d(TAG + ">>", location + string);
    }
}

/**
 * Scales by the display density, for example 10 dp at density 2.0 gives 20 px. With no activity it
 * assumes 1.5, so 10 dp gives 15 px. The cast truncates any fraction.
 */
public static int dpToPx(final int dp) {
    Activity act = ARfunApp.getActivity();
    if (act != null) {
        return (int) (dp * act.getResources().getDisplayMetrics().density);
    } else {
        return (int) (dp * 1.5); // approximately
    }
}

/**
 * Size in pixels of the default display of the current activity, which must exist.
 */
public static Point getScreenSize() {
    WindowManager wm = (WindowManager) ARfunApp.getActivity()
                                    .getSystemService(Context.WINDOW_SERVICE);
    Display disp = wm.getDefaultDisplay();
    Point size = new Point();

    disp.getSize(size);
    return size;
}

/**
 * Returns whether the UI was already locked, and in every case sets the countdown to 8. Example:
 * the first call returns false; a second call before eight unlockUI calls returns true and starts
 * the count from 8 again.
 */
public static boolean checkAndLockUI() {
    int cnt = sUiLocked;

    sUiLocked = 8;

    return (cnt > 0) ? true : false;
}

public static void unlockUI() {
    // Stops at zero, so extra unlock calls cannot make the counter negative.
    if (sUiLocked > 0) {
        sUiLocked--;
    }
}

public static boolean isUiLocked() {
    return (sUiLocked > 0) ? true : false;
}

@SuppressLint("DefaultLocale")
public static String getMIMEType(String path) {
    // Returns "" for a null path or a path with no dot. An extension that MimeTypeMap does not
    // know gives null.
    String type = "";

    if (path == null) {
        return type;
    }

    int point = path.lastIndexOf(".");
    if (point != -1) {
        // Takes the text after the last dot and lowercases it, so "clip.MP4" is looked up as
        // "mp4".
        String ext = path.substring(point + 1);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        type = mime.getMimeTypeFromExtension(ext.toLowerCase(Locale.ENGLISH));
    }
    return type;
}

public static void showProgress() {
    // Posts to the main looper so that GL or worker threads can call this. The activity is looked
    // up when the runnable runs, not when it is posted.
    Handler mainHandler = new Handler(Looper.getMainLooper());

    Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
            ARfunApp.getActivity().showProgress();
        }
    };
    mainHandler.post(myRunnable);
}

public static void closeProgress() {
    Handler mainHandler = new Handler(Looper.getMainLooper());

    Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
            ARfunApp.getActivity().closeProgress();
        }
    };
    mainHandler.post(myRunnable);
}

/**
 * Returns true when storage cannot be used. Only MEDIA_MOUNTED passes; read-only, removed, shared,
 * checking, unformatted and every other state create an ErrorDialog with a message chosen for that
 * state. An unrecognised state uses the title string as the message.
 */
public static boolean checkHealthOfExternalStorage() {
    boolean error = false;
    String state = Environment.getExternalStorageState();

    Activity activity = ARfunApp.getActivity();

    if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
        // no action
    } else if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY)) {
        new ErrorDialog(activity, R.string.error_memory_title,
                R.string.error_memory_protected_text, ErrorDialog.TYPE_NORMAL);
        error = true;
    } else if (state.equalsIgnoreCase(Environment.MEDIA_REMOVED)) {
        new ErrorDialog(activity, R.string.error_memory_title,
                R.string.error_memory_not_found_text, ErrorDialog.TYPE_NORMAL);
        error = true;
    } else if (state.equalsIgnoreCase(Environment.MEDIA_SHARED)) {
        new ErrorDialog(activity, R.string.error_memory_title,
                R.string.error_memory_unavailable_text, ErrorDialog.TYPE_NORMAL);
        error = true;
    } else if (state.equalsIgnoreCase(Environment.MEDIA_BAD_REMOVAL)) {
        new ErrorDialog(activity, R.string.error_memory_title,
                R.string.error_memory_unavailable_text, ErrorDialog.TYPE_NORMAL);
        error = true;
    } else if (state.equalsIgnoreCase(Environment.MEDIA_CHECKING)) {
        new ErrorDialog(activity, R.string.error_memory_title,
                R.string.error_memory_unavailable_text, ErrorDialog.TYPE_NORMAL);
        error = true;
    } else if (state.equalsIgnoreCase(Environment.MEDIA_NOFS)) {
        new ErrorDialog(activity, R.string.error_memory_title,
                R.string.error_memory_not_formatted_text, ErrorDialog.TYPE_NORMAL);
        error = true;
    } else if (state.equalsIgnoreCase(Environment.MEDIA_UNMOUNTABLE)) {
        new ErrorDialog(activity, R.string.error_memory_title,
                R.string.error_memory_unavailable_text, ErrorDialog.TYPE_NORMAL);
        error = true;
    } else if (state.equalsIgnoreCase(Environment.MEDIA_UNMOUNTED)) {
        new ErrorDialog(activity, R.string.error_memory_title,
                R.string.error_memory_unavailable_text, ErrorDialog.TYPE_NORMAL);
        error = true;
    } else {
        new ErrorDialog(activity, R.string.error_memory_title,
                R.string.error_memory_title, ErrorDialog.TYPE_NORMAL);
        error = true;
    }
    return error;
}

/**
 * True when a device policy has turned the camera off.
 */
public static boolean isCameraDisabled() {
    DevicePolicyManager dpm = (DevicePolicyManager) ARfunApp.getActivity()
                                    .getSystemService(Context.DEVICE_POLICY_SERVICE);
    // if admin is null, the result covers all admins
    boolean disabled = dpm.getCameraDisabled(null);

    return disabled;
}

public static long getFreeSpaceOfExternalStorage() {
    StatFs statFs = new StatFs(Environment.getExternalStorageDirectory()
                                    .getPath());
    long freeBytes;
    long availableBlocks;
    long blocksize;

    // JELLY_BEAN_MR1 is API 17. The long-returning StatFs getters exist only from API 18, so older
    // devices use the int versions.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        blocksize = statFs.getBlockSize();
        availableBlocks = statFs.getAvailableBlocks();
    } else {
        blocksize = statFs.getBlockSizeLong();
        availableBlocks = statFs.getAvailableBlocksLong();
    }
    // Blocks available to the app times block size, computed in long. Example: 4096-byte blocks ×
    // 1,000,000 blocks = 4,096,000,000 bytes.
    freeBytes = blocksize * availableBlocks;
    return freeBytes;
}

/**
 * commit writes the default preferences synchronously before it returns. getState reads the value
 * back and gives 0 for a key that was never stored.
 */
public static void setState(final String type, final int state) {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ARfunApp.getActivity());
    Editor editor = prefs.edit().putInt(type, state);

    editor.commit();
}

public static int getState(final String type) {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ARfunApp.getActivity());

    int state = prefs.getInt(type, 0);

    return state;
}

public static String getPictPath() {
    return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            + PICT_PATH;
}

@SuppressLint("DefaultLocale")
public static String genPictFileName() {
    return genFileName("jpg");
}

/**
 * The base name has one-second resolution. When AR_FUN_<timestamp>.jpg already exists it tries
 * AR_FUN_<timestamp>_2.jpg, then _3, and so on. It only checks for existing files and creates
 * none, so two calls made before either file is written can return the same name.
 */
private static String genFileName(String ext) {
    String baseName = FILE_NAME_PREFIX
            + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date());
    int number = 1;
    String fileName = baseName + "." + ext;

    File file = new File(getPictPath() + File.separator + fileName);

    while (file.exists()) {
        number++;
        fileName = baseName + "_" + number + "." + ext;
        file = new File(getPictPath() + File.separator + fileName);
    }

    return fileName;
}

public static void setFaceRegionEnabled(boolean enabled) {
    ARfunApp.getActivity().getSmartView().setFaceRegionEnabled(enabled);
}

/**
 * Long-valued counterpart of setState; getLongState likewise returns 0 for a missing key.
 */
public static void setLongState(String type, long state) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ARfunApp.getActivity());
    Editor editor = prefs.edit().putLong(type, state);

    editor.commit();
}

public static long getLongState(String type) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ARfunApp.getActivity());
    long state = prefs.getLong(type, 0);

    return state;
}

/**
 * Builds the helper and applies the stored opt-out setting, then gives EasyTracker the activity
 * context before getTracker is called. Dimensions 1–4 hold device model, build ID, sample rate and
 * build type. Dimensions 5–7 receive placeholders that sendEventGav2 overwrites when report is
 * true.
 */
public static void setupGav2() {
    sHelper = new GaHelper(ARfunApp.getActivity());
    sHelper.readAndSetGaEnabled();

    // Prepare context for GA tracker.
    EasyTracker.getInstance().setContext(ARfunApp.getActivity());

    sHelper.enableDetailedExceptionTrackingEasyTracker();

    // Set custom dimensions.
    Tracker tk = EasyTracker.getTracker();
    tk.setCustomDimension(1, Build.MODEL);
    tk.setCustomDimension(2, Build.ID);
    tk.setCustomDimension(3, String.valueOf(tk.getSampleRate()));
    tk.setCustomDimension(4, Build.TYPE);
    tk.setCustomDimension(5, String.valueOf(0)); // temporary value
    tk.setCustomDimension(6, String.valueOf(-1)); // temporary value
    tk.setCustomDimension(7, "rear"); // temporary value
}

/**
 * Applies the opt-out preference again, for example after the user changes it. It needs setupGav2
 * to have run first.
 */
public static void syncOptOutGav2() {
    sHelper.readAndSetGaEnabled();
}

/**
 * true starts activity tracking and applies the opt-out setting again; false stops activity
 * tracking.
 */
public static void setStateGav2(boolean state) {
    if (state) {
        EasyTracker.getInstance().activityStart(ARfunApp.getActivity());
        sHelper.readAndSetGaEnabled();
    } else {
        EasyTracker.getInstance().activityStop(ARfunApp.getActivity());
    }
}

/**
 * category - String - The event category.
 * action - String - The event action.
 * label - String - An optional description of the event.
 * value - long - An optional value associated with the event.
 *
 * @param category
 * @param action
 * @param label
 * @param value
 * @param report whether to update the recognition dimensions first
 */
public static void sendEventGav2(String category, String action, String label,
        long value, boolean report) {
    Tracker tk = EasyTracker.getTracker();

    if (report) {
        // The low byte is read as a recognised flag and the bits above it as a face count.
        // Example: 0x0201 gives 2 faces and a time of sNowTime − sStartTime; 0x0300 gives 3 faces
        // and −1.
        int status = KmyRender.getRecognitionState();
        int faceCount = (status >> 8);
        long recognizedTime = (status & 0xff) != 0 ?
                                  (sNowTime - sStartTime) : -1 /* not recognized */;

        String facing = (ARfunApp.getActivity().mCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) ? "rear" : "front";

        // The face-count dimension changes only when a label is given. Otherwise it keeps its
        // previous value, because dimensions stay set on the tracker across events.
        if (label != null) {
            tk.setCustomDimension(5, String.valueOf(faceCount));
        }
        tk.setCustomDimension(6, String.valueOf(recognizedTime));
        tk.setCustomDimension(7, facing);
        Util.debugLog("GA event submit. / " + action +
                " / param : " + faceCount + ", " +
                recognizedTime + ", " + facing);
    } else {
        Util.debugLog("GA event submit. / " + action);
    }

    tk.sendEvent(category, action, label, value);
}

/**
 * Cancels any pending exit and schedules a fresh one, so each call pushes the finish() call three
 * minutes past the current time. The timer runs as a daemon thread, and the mutex orders this
 * method against stopTimer.
 */
public static void extendTimer() {
    synchronized (sTimerMutex) {
        if (sTimer != null) {
            sTimer.cancel();
        }

        sTimer = new Timer(true);
        sTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ARfunApp.getActivity().finish();
            }
        }, EXIT_TIMER_DELAY);
    }
}

/**
 * Cancels the pending exit and drops the reference so that the next extendTimer starts from
 * nothing.
 */
public static void stopTimer() {
    synchronized (sTimerMutex) {
        sTimer.cancel();
        sTimer = null;
    }
}

/**
 * Each call starts its own thread.
 */
public static void scanFile(String file) {

    ScanThread thread = new ScanThread(file);
    thread.start();
}

public static boolean isTablet() {
    MainActivity act = ARfunApp.getActivity();

    if (act != null) {
        // The value comes from a resource bool, which resource qualifiers can vary by device.
        // Without an activity the result is false.
        return act.getResources().getBoolean(R.bool.is_tablet);
    }
    return false;

}

/**
 * Get GL mutex.
 *
 * @return the GL mutex object.
 */
public static Object getGLMutex() {
    return sGLMutex;
}

public static Drawable createRemoteDrawable(String iconUri) {
    URL url;
    InputStream content = null;
    boolean acquired = false;

    try {
        // The permit is released in finally as soon as the stream is open. That means the limit
        // covers only connecting, and reading and decoding below happen outside it.
        sSemaphore.acquire();
        acquired = true;
        url = new URL(iconUri);
        content = url.openConnection().getInputStream();
    } catch (MalformedURLException e) {
        e.printStackTrace();
    } catch (IOException e) {
        e.printStackTrace();
    } catch (InterruptedException e) {
        e.printStackTrace();
    } finally {
        if (acquired) {
            sSemaphore.release();
        }
    }

    // Any exception above leaves content null before this decode. The stream is closed after
    // decoding.
    Drawable drawable = Drawable.createFromStream(content, "");
    if (content != null) {
        try {
            content.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    return drawable;
}

public static boolean isShowAdviceCharge() {
    MainActivity act = ARfunApp.getActivity();
    // Resource-driven flag; false when no activity exists.
    return act != null ? act.getResources().getBoolean(R.bool.show_advice_of_charge) : false;
}

/**
 * False when there is no activity or no PackageManager, or when FLAG_SYSTEM marks the app as part
 * of the system image. ret starts true, so a failed package lookup still returns true.
 */
public static boolean isThisFromMarket() {
    boolean ret = true;
    MainActivity act = ARfunApp.getActivity();
    if (act == null) {
        ret = false;
    } else {
        try {
            PackageManager manager = act.getPackageManager();
            if(manager == null) {
                ret = false;
            } else {
                int flags = manager.getApplicationInfo(act.getPackageName(), 0).flags;
                if ((flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    ret = false;
                }
            }
        } catch (NameNotFoundException e) {
            Util.debugLog("isSystemApp() Error: ");
            e.printStackTrace();
        }
    }
    return ret;
}

public static String getMoviePath() {
    return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            + MOV_PATH;
}

@SuppressLint("DefaultLocale")
public static String genMovieFileName() {
    return genFileName("mp4");
}

/**
 * Ringing and off-hook both count as a call. Idle, or a missing TelephonyManager, gives false.
 */
public static boolean isDuringVoiceCall(Context context) {
    boolean isDuring = false;
    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
        switch (tm.getCallState()) {
        case TelephonyManager.CALL_STATE_RINGING:
        case TelephonyManager.CALL_STATE_OFFHOOK:
            isDuring = true;
            break;
        default:
            break;
        }
    }
    return isDuring;
}

/**
 * Mutes other audio by requesting AUDIOFOCUS_GAIN on the music stream, which tells other players
 * to stop; unmute gives the focus back.
 */
public static void mute() {
    Util.muteSound(AudioManager.STREAM_MUSIC);
}

public static void unmute() {
    Util.unmuteSound(AudioManager.STREAM_MUSIC);
}

private static void muteSound(int streamType) {
    MainActivity ctx = ARfunApp.getActivity();

    // Audio focus first appeared in FROYO. The flag stops repeated requests while focus is held,
    // and no listener is registered.
    if (ctx != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && !sAudioFocusGranted) {
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && audioManager.requestAudioFocus(null, streamType,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            sAudioFocusGranted = true;
        }
    }
}

private static void unmuteSound(int streamType) {
    MainActivity ctx = ARfunApp.getActivity();

    // Abandons focus whatever the flag says, and clears the flag only when the release is granted.
    if (ctx != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && audioManager.abandonAudioFocus(null) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            sAudioFocusGranted = false;
        }
    }
}

/**
 * Finds installed spoken-feedback accessibility services and queries the first one's
 * StatusProvider, where a first-column value of 1 means it is on. If that provider gives no
 * cursor, the answer is whether the service's package has a running service. With no screen
 * reader, an empty cursor, or a status other than 1, the result is false.
 */
public static boolean isActiveTalkback() {
    Context context = ARfunApp.getActivity();

    if (context == null) {
        return false;
    }

    Intent screenReaderIntent = new Intent("android.accessibilityservice.AccessibilityService");
    screenReaderIntent.addCategory("android.accessibilityservice.category.FEEDBACK_SPOKEN");
    List<ResolveInfo> screenReaders = context.getPackageManager()
                                            .queryIntentServices(screenReaderIntent, 0);

    int status = 0;
    ResolveInfo screenReader = null;
    ContentResolver cr = context.getContentResolver();
    List<String> runningServices = new ArrayList<String>();

    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    if (manager == null) {
        return false;
    } else {
        // Integer.MAX_VALUE asks for every running service rather than a capped list.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
                if (runningServiceInfo != null) {
                    runningServices.add(runningServiceInfo.service.getPackageName());
                }
            }
        } else {
            return false;
        }
    }

    // Only the first screen reader is checked.
    for (ResolveInfo info : screenReaders) {
        screenReader = info;
        Cursor cursor = cr.query(Uri.parse("content://" + screenReader.serviceInfo.packageName
                + ".providers.StatusProvider"), null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                status = cursor.getInt(0);
            }
            cursor.close();
            if (status == 1) {
                return true;
            }
        } else {
            return runningServices.contains(screenReader.serviceInfo.packageName);
        }
        break;
    }

    return false;
}

@SuppressLint("NewApi")
public static boolean isAbleToDisableShutterSound() {
    // Camera id 0 is taken to be the rear camera. canDisableShutterSound needs API 17, hence the
    // NewApi suppression.
    final int BACK_FACING_CAMERA = 0;
    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

    Camera.getCameraInfo(BACK_FACING_CAMERA, cameraInfo);

    return cameraInfo.canDisableShutterSound;
}

public static void setRecognized(final boolean result) {
    // Marshals the result to the main thread because the caller may be on another thread.
    Handler mainHandler = new Handler(Looper.getMainLooper());

    Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
            ARfunApp.getActivity().setRecognized(result);
        }
    };

    mainHandler.post(myRunnable);
}

/**
 * Applies the flag to the view and then, depth first, to every descendant of a ViewGroup.
 */
public static void setSEEnabled(boolean flag, View view) {
    view.setSoundEffectsEnabled(flag);
    if (view instanceof ViewGroup) {
        ViewGroup v = (ViewGroup) view;
        for (int i = 0; i < v.getChildCount(); i++) {
            View child = v.getChildAt(i);
            Util.setSEEnabled(flag, child);
        }
    }
}

public static boolean isAudioResourceAvailable() {
    boolean available = false;
    final int RECORDER_SAMPLERATE = 22050;
    final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    int audioBufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE,
            RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);

    // Twice the reported minimum gives the recorder more room than the bare minimum.
    audioBufferSize = audioBufferSize * 2;

    AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
            RECORDER_SAMPLERATE, RECORDER_CHANNELS,
            AudioFormat.ENCODING_DEFAULT, audioBufferSize);

    // Recording stays stopped when the microphone is in use elsewhere; a recorder that could not
    // be initialised cannot start at all.
    try {
        audioRecord.startRecording();
    } catch (IllegalStateException e) {
        audioRecord.release();
        return false;
    }
    // A recorder that stays STOPPED after startRecording means the microphone is taken. The
    // recorder is then stopped and released so that this probe does not keep the microphone.
    switch (audioRecord.getRecordingState()) {
        case AudioRecord.RECORDSTATE_STOPPED:
            available = false;
            break;
        default:
            available = true;
            break;
    }
    audioRecord.stop();
    audioRecord.release();

    return available;
}

/**
 * Converts the Surface rotation constant to degrees. It returns 0 when there is no activity or the
 * value is unknown.
 */
public static int getDisplayRotation() {
    int degrees = 0;
    Activity activity = ARfunApp.getActivity();

    if (activity == null) {
        return degrees;
    }
    int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

    switch (rotation) {
        case Surface.ROTATION_0:
            degrees = 0;
            break;
        case Surface.ROTATION_90:
            degrees = 90;
            break;
        case Surface.ROTATION_180:
            degrees = 180;
            break;
        case Surface.ROTATION_270:
            degrees = 270;
            break;
        default:
            break;
    }

    return degrees;
}

/**
 * Restarts the clock, clears the recognition timestamp and arms the one-shot recognized event.
 */
public static void resetRecognitionTimer() {
    sStartTime = System.currentTimeMillis();
    sNowTime = -1;
    sFirstRecognize = true;
}

/**
 * An argument of 0 stamps sNowTime on the first such call only. Example: reset at 1000 ms and
 * recognized(0) at 3500 ms report 2500 in dimension 6. The first call after a reset, whatever its
 * argument, sends the event. The method always returns 0.
 */
public static int recognized(int arg) {
    if (arg == 0 && sNowTime == -1) {
        sNowTime = System.currentTimeMillis();
    }

    if (sFirstRecognize) {
        sFirstRecognize = false;
        sendEventGav2(MainActivity.EVENT_UI_ACTION, MainActivity.ACTION_RECOGNIZED,
                ARfunApp.getActivity().getActionNameEn(), 0, true);
    }
    return 0;
}

/**
 * Ignores count and adds one per call.
 */
public static int doAction(int count) {
    sActionCount++;
    return 0;
}

/**
 * Sends the tally as the event value and then resets it. When the tally is zero, no event is sent.
 */
public static void sendActionCount() {
    if (sActionCount > 0) {
        sendEventGav2(MainActivity.EVENT_UI_ACTION, MainActivity.ACTION_DOFLICK, ARfunApp.getActivity().getActionNameEn(),
                sActionCount, true);
    }
    sActionCount = 0;
}
}
