/*
 * Turns a captured JPEG into a saved, tagged picture in two stages: onStillImage decodes the JPEG
 * and queues a native render on the GL thread (or hands the task to CoreImpl when there is no
 * view), and savePicture compresses the rendered bitmap, rebuilds its EXIF block with a thumbnail,
 * and posts a main-thread task that writes the file, sets the orientation tag, requests a media
 * scan and reports completion to native code. The orientation listener runs from construction
 * until destroy, and onShutter must run before the save task so that shutterOrientation holds the
 * reading from the moment of capture. destroy sets disabled under the same lock that savePicture
 * posts under, so no save is queued after teardown. The shutter sound is a MediaActionSound
 * reached through reflection, loaded in the constructor and released in destroy.
 */
package com.velnenor.areffect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.OrientationEventListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class ImageCapturer {
    /**
     * The same value is passed to both load and play, so the sound that is played is the one that
     * was loaded.
     */
    private static final Integer shutterSoundType = 0;

    private final Context context;
    private final int nativeHandle;
    private final GLSurfaceView surfaceView;
    private final Handler handler;
    /**
     * Guards disabled together with posting to handler, so destroy cannot clear the queue between
     * savePicture's check and its post.
     */
    private final Object lock = new Object();
    private final OrientationEventListener orientationListener;

    /**
     * Set only by destroy and never cleared, so after teardown every later savePicture only logs.
     */
    private boolean disabled = false;

    /**
     * Stays null below JELLY_BEAN, when any of the three methods is not found, and after release;
     * playShutterSound and releaseShutterSound both check it first.
     */
    private Object mediaActionSound;
    private Method loadMethod;
    private Method playMethod;
    private Method releaseMethod;

    /** oreintation set by OrientationEventListener.*/
    private int orientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    /** orientation in the moment when user shut the camera.*/
    private int shutterOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;

    public ImageCapturer(final int nativeHandle, Context context, GLSurfaceView surfaceView) {
        this.context = context;
        this.nativeHandle = nativeHandle;
        this.surfaceView = surfaceView;
        // Bound to the main looper, so save tasks run on the UI thread and not on the caller's
        // thread.
        this.handler = new Handler(Looper.getMainLooper());
        orientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_FASTEST) {

            @Override
            public void onOrientationChanged(int arg) {
                // Receives degrees from 0 to 359, or ORIENTATION_UNKNOWN when the device is flat;
                // the latest value overwrites the previous one.
                orientation = arg;
            }
        };
        orientationListener.enable();
        initShutterSound();
    }

    /**
     * Removing every callback with a null token also drops a save task that was queued but not yet
     * run, so that picture is neither written nor reported through nativeFinishTakePicture.
     */
    public void destroy() {
        synchronized (lock) {
            disabled = true;
            handler.removeCallbacksAndMessages(null);
        }
        orientationListener.disable();
        releaseShutterSound();
    }

    public void onShutter() {
        // Freezes the current sensor reading; the later save task uses this copy and not the live
        // value.
        shutterOrientation = orientation;
    }

    private static native void nativeRenderToPicture(int nativeHandle, Bitmap image, byte[] jpegData, boolean rotate);
    private static native void nativeFinishTakePicture(int nativeHandle);

    public void onStillImage(byte[] jpegData) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel instead of four, halving the memory used by the decoded
        // frame.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        final Bitmap bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
        // The JPEG's header, up to its quantisation tables, is passed to native code next to the
        // decoded bitmap.
        final byte[] exifHeader = ThumbnailUtil.extractExifHeader(jpegData);

        // queueEvent runs the task on the GL rendering thread, so the native render happens where
        // the GL context is current.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                nativeRenderToPicture(nativeHandle, bitmap, exifHeader, true);
            }
        };

        if (surfaceView != null) {
            surfaceView.queueEvent(task);
        } else {
            // Without a GL view the task is handed to CoreImpl.
            CoreImpl.setPendingRunnable(task);
        }
    }

    /**
     * Recycles the texture, so the caller must not use it after this call.
     */
    public void savePicture(final String path, Bitmap texture, byte[] exifHeader, final int rotation) {
        // Compress, create thumbnail and rewrite EXIF.
        final int width = texture.getWidth();
        final int height = texture.getHeight();
        // The thumbnail must be taken before recycle below, because a recycled bitmap can no
        // longer be read.
        byte[] thumbnail = ThumbnailUtil.createThumbnail(texture);

        // Create output data.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(width * height * 4 / 4);
        texture.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // Release bitmap.
        texture.recycle();
        byte[] output = bytes.toByteArray();
        // With no header the plain compressed JPEG is written without the rebuilt EXIF block.
        if (exifHeader != null) {
            output = ThumbnailUtil.rewriteExif(output, width, height, exifHeader,
                    thumbnail, System.currentTimeMillis(), false);
        }
        // A final copy is needed so the anonymous Runnable can capture the possibly reassigned
        // output.
        final byte[] pictureBytes = output;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Write picture.
                try {
                    FileOutputStream fos = new FileOutputStream(path);
                    try {
                        fos.write(pictureBytes);
                    } finally {
                        fos.close();
                    }
                } catch (IOException e) {
                    // A failed write skips tagging and the scan; native code is still told that
                    // the capture finished.
                    Log.w("ArEffectFw", "failed to write picture: " + e.getLocalizedMessage());
                    nativeFinishTakePicture(nativeHandle);
                    return;
                }

                // Only tag the orientation when the sensor reported one at shutter time.
                if (shutterOrientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                    int orientationType = ExifInterface.ORIENTATION_UNDEFINED;
                    // Round the device orientation to the nearest multiple of 90.
                    int deviceRotation = (shutterOrientation + 45) / 90 * 90;
                    // Example: rotation 90 with a device reading of 350 gives (90 + 360) % 360 =
                    // 90, so ROTATE_90; a rotation that is negative or not a multiple of 90 falls
                    // to default and writes ORIENTATION_UNDEFINED.
                    switch ((rotation + deviceRotation) % 360) {
                        case 0:
                              orientationType = ExifInterface.ORIENTATION_NORMAL;
                              break;
                        case 90:
                              orientationType = ExifInterface.ORIENTATION_ROTATE_90;
                              break;
                        case 180:
                              orientationType = ExifInterface.ORIENTATION_ROTATE_180;
                              break;
                        case 270:
                              orientationType = ExifInterface.ORIENTATION_ROTATE_270;
                            break;
                        default:
                            break;
                    }
                    try {
                        // Write the orientation tag.
                        ExifInterface exIf = new ExifInterface(new File(path).getAbsolutePath());
                        exIf.setAttribute(ExifInterface.TAG_ORIENTATION,
                                Integer.toString(orientationType));
                        exIf.saveAttributes();
                    } catch (IOException e) {
                        // Do not interrupt the whole process because of exif failing.
                        Log.i("ArEffectFw", "failed to append exif: " + e.getLocalizedMessage());
                    }
                }

                // Scan Media.
                MediaScannerConnection.scanFile(context, new String[] { path },
                        new String[] { "image/jpeg" }, null);
                // Notify complete.
                nativeFinishTakePicture(nativeHandle);
            }
        };

        synchronized (lock) {
            if (disabled) {
                Log.d("ArEffectFw", "capture canceled: disabled");
            } else {
                handler.post(task);
            }
        }
    }

    /**
     * Methods are matched by name alone, so if a name is overloaded the last one returned by
     * getMethods wins. Any of the four caught reflection failures becomes a RuntimeException,
     * which makes the constructor fail.
     */
    private void initShutterSound() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Class<?> clazz = Class.forName("android.media.MediaActionSound");
                Method[] methods = clazz.getMethods();
                for (Method method: methods) {
                    if (method.getName().equals("load")) {
                        loadMethod = method;
                    } else if (method.getName().equals("play")) {
                        playMethod = method;
                    } else if (method.getName().equals("release")) {
                        releaseMethod = method;
                    }
                }

                if (loadMethod != null && playMethod != null && releaseMethod != null) {
                    // The sound object is created only once all three methods are found, which is
                    // what lets play and release rely on their Method fields.
                    mediaActionSound = clazz.newInstance();
                    loadMethod.invoke(mediaActionSound, shutterSoundType);
                }
            } else {
                Log.i("ArEffectFw", "Shutter sound is not supported.");
            }
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    private void releaseShutterSound() {
        if (mediaActionSound != null) {
            try {
                // Nulling the field afterwards makes a second destroy and any later
                // playShutterSound a no-op.
                releaseMethod.invoke(mediaActionSound);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
            mediaActionSound = null;
        }
    }

    /**
     * Does nothing when the sound could not be set up or was already released.
     */
    public void playShutterSound() {
        if (mediaActionSound != null) {
            try {
                playMethod.invoke(mediaActionSound, shutterSoundType); // Play sound.
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Returns the raw degree value, ORIENTATION_UNKNOWN before the first sensor event, and the
     * last reading once the listener is disabled.
     */
    public int getDeviceOrientation() {
        return orientation;
    }
}
