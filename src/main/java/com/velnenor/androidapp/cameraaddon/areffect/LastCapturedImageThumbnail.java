/*
 * Shows a small preview of the newest photo or video under a DCIM folder in external media, and
 * exposes that item's content Uri. load() resets the shared state and starts two CursorLoaders,
 * one for images and one for videos. Each callback walks back from its newest row to a file that
 * still exists and records that file's id and date. It takes over the preview only if its date is
 * not older than the other type's date and its path differs from the one shown. Images are decoded
 * in the callback at reduced size with EXIF rotation, while video thumbnails are fetched on a new
 * thread and applied through mHandler. mMediaIsEmpty hides the view once both queries come back
 * empty, and mThumbAnim pops the container back in after it was hidden.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.velnenor.androidapp.cameraaddon.arfun.R;

import java.io.File;
import java.io.IOException;

public class LastCapturedImageThumbnail {
    private Activity mContext;

    private ImageView mThumbnail;
    private ImageView mVideoIndicator;
    private ViewGroup mContainer;
    private Uri mUri;
    /**
     * Date taken of the newest existing image, compared with mVideoDateTaken to pick the winner.
     * It stays 0 until an image is found, so with no images any video passes the video callback's
     * <= test.
     */
    private long mImageDateTaken;
    private long mVideoDateTaken;
    private long mImageId;
    private long mVideoId;
    /**
     * Path now shown. A callback skips redrawing when its newest file equals it. It is not reset
     * by load(), so reloading with an unchanged newest file leaves the view alone.
     */
    public String mFilePath;
    /**
     * Bitmap held by this object; it is recycled before each replacement and in terminate().
     */
    private Bitmap mBitmap;
    /**
     * Set by hide(); mThumbAnim only reveals and animates the container while this is true, so one
     * pop plays per hide.
     */
    private boolean mHide;

    private static final int LOADER_ID_IMG = 1;
    private static final int LOADER_ID_VID = 2;
    /**
     * Both loaders have to report an empty cursor before the thumbnail is hidden. One empty type
     * alone is not enough: each loader sets its own bit while its cursor is empty.
     */
    private static final int TRUE_EMPTY = LOADER_ID_IMG | LOADER_ID_VID;

    /**
     * Bit set of loader ids whose last cursor was empty. For example, an empty image cursor gives
     * 1, then an empty video cursor gives 3 == TRUE_EMPTY and hides the view; a non-empty cursor
     * clears its own bit.
     */
    private int mMediaIsEmpty;

    /**
     * The container starts transparent and the video badge hidden until a load result makes them
     * visible. The container must hold a view with id video_indicator.
     */
    public LastCapturedImageThumbnail(Activity context, ImageView thumbnail, ViewGroup container) {
        mThumbnail = thumbnail;
        mContext = context;
        mContainer = container;
        mContainer.setAlpha(0.0f);
        mVideoIndicator = (ImageView)mContainer.findViewById(R.id.video_indicator);
        mVideoIndicator.setVisibility(View.INVISIBLE);
    }

    /**
     * Clears ids, dates and empty bits so both media types compete afresh, then starts or reuses
     * the two loaders by id.
     */
    public void load() {
        mMediaIsEmpty = 0;
        mImageId = 0;
        mVideoId = 0;
        mImageDateTaken = 0;
        mVideoDateTaken = 0;
        // An empty Uri keeps getUri() non-null before any result arrives.
        mUri = Uri.parse("");
        mContext.getLoaderManager().initLoader(LOADER_ID_IMG, null, new ImageLoader());
        mContext.getLoaderManager().initLoader(LOADER_ID_VID, null, new VideoLoader());
    }

    public void terminate() {
        if (mBitmap != null) {
            mBitmap.recycle();
        }
    }

    /**
     * Built from the provider base Uri plus the row _ID, e.g. id 42 gives the images base Uri
     * followed by /42.
     */
    public Uri getUri() {
        return mUri;
    }

    public void hide() {
        mHide = true;
        mContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Clearing mFilePath makes the next result count as new even if it is the same file.
     */
    public void hideThumbnail() {
        hide();
        mContainer.setAlpha(0.0f);
        mFilePath = null;
    }

    private class ImageLoader implements LoaderManager.LoaderCallbacks<Cursor> {
        private static final String LOG_TAG = "ImageLoader";

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            CursorLoader loader = null;
            // Any other id gets a null loader.
            if (id == LOADER_ID_IMG) {
                String[] projection = new String[] {
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.DATE_TAKEN };
                // Matches any path with a /DCIM/ segment, e.g.
                // /storage/emulated/0/DCIM/Camera/a.jpg; sorting ascending by DATE_TAKEN puts the
                // newest row last.
                String selection = MediaStore.Images.Media.DATA
                        + " LIKE '%/" + Environment.DIRECTORY_DCIM + "/%'";
                loader = new CursorLoader(
                        mContext,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        selection,
                        null,
                        MediaStore.Images.Media.DATE_TAKEN
                );
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            if (cursor == null) {
                return;
            }
            Util.debugLog(LOG_TAG, "count = " + cursor.getCount());
            if (cursor.getCount() > 0) {
                // The non-empty bit is cleared before the file walk, so it stays cleared even if
                // no listed file exists.
                mMediaIsEmpty &= ~LOADER_ID_IMG;
                cursor.moveToLast();
                String fileLocation = cursor.getString(
                            cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                );
                // Skips rows whose file has been deleted. If none exists, it returns without
                // touching ids, dates or the view.
                while (!new File(fileLocation).exists()) {
                    if (!cursor.moveToPrevious()) {
                        return;
                    }
                    fileLocation = cursor.getString(
                            cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                    );
                }
                mImageId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                mImageDateTaken = cursor.getLong(cursor.getColumnIndex(
                        MediaStore.Images.Media.DATE_TAKEN));
                // With equal dates both this >= test and the video's <= test pass, so whichever
                // callback runs later shows its item.
                if (mImageDateTaken >= mVideoDateTaken && !fileLocation.equals(mFilePath)) {
                    Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    mUri = contentUri.buildUpon()
                            .appendPath(String.valueOf(mImageId))
                            .build();
                    mFilePath = fileLocation;
                    Util.debugLog(LOG_TAG, "fileLocation = " + mFilePath);
                    // The rotation stays 0 when EXIF is unreadable (logged), undefined, or holds a
                    // value other than the three rotations, such as a flip.
                    int rotation = 0;
                    ExifInterface exif;
                    try {
                        exif = new ExifInterface(mFilePath);
                        int exifOrientation = exif.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_UNDEFINED
                        );
                        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                            rotation =  90;
                        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                            rotation =  180;
                        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                            rotation =  270;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    File imageFile = new File(mFilePath);
                    if (imageFile.exists()) {
                        if (mBitmap != null) {
                            mBitmap.recycle();
                        }
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Decodes every eighth pixel per side, e.g. 4000x3000 becomes 500x375.
                        options.inSampleSize = 8;
                        mBitmap = BitmapFactory.decodeFile(mFilePath, options);
                        // A failed decode shows the corrupted-file icon, unrotated and scaled to
                        // 1.13.
                        if (mBitmap == null) {
                            mThumbnail.setImageResource(R.drawable.cam_photo_stack_file_corrupted_icn);
                            mThumbnail.setRotation(0);
                            mThumbnail.setScaleX(1.13f);
                            mThumbnail.setScaleY(1.13f);
                        } else {
                            mThumbnail.setImageBitmap(mBitmap);
                            mThumbnail.setRotation(rotation);
                            mThumbnail.setScaleX(1.0f);
                            mThumbnail.setScaleY(1.0f);
                        }
                    }
                    // Removing before posting keeps at most one pending pop.
                    mContainer.setAlpha(1.0f);

                    mVideoIndicator.setVisibility(View.INVISIBLE);
                    mHandler.removeCallbacks(mThumbAnim);
                    mHandler.post(mThumbAnim);
                }
            } else {
                // Hides only when the video loader has also reported empty.
                mMediaIsEmpty |= LOADER_ID_IMG;
                if (mMediaIsEmpty == TRUE_EMPTY) {
                    hideThumbnail();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    }

    /**
     * Mirrors ImageLoader for videos, except that the thumbnail comes from the MediaStore
     * thumbnail service on a worker thread.
     */
    private class VideoLoader implements LoaderManager.LoaderCallbacks<Cursor> {
        private static final String LOG_TAG = "VideoLoader";

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            CursorLoader loader = null;
            if (id == LOADER_ID_VID) {
                String[] projection = new String[] {
                        MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.DATE_TAKEN };
                String selection = MediaStore.Video.Media.DATA
                        + " LIKE '%/" + Environment.DIRECTORY_DCIM + "/%'";
                loader = new CursorLoader(
                        mContext,
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        selection,
                        null,
                        MediaStore.Video.Media.DATE_TAKEN
                );
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            if (cursor == null) {
                return;
            }
            Util.debugLog(LOG_TAG, "count = " + cursor.getCount());
            if (cursor.getCount() > 0) {
                mMediaIsEmpty &= ~LOADER_ID_VID;
                cursor.moveToLast();
                String fileLocation = cursor.getString(
                        cursor.getColumnIndex(MediaStore.Video.Media.DATA)
                );
                while (!new File(fileLocation).exists()) {
                    if (!cursor.moveToPrevious()) {
                        return;
                    }
                    fileLocation = cursor.getString(
                            cursor.getColumnIndex(MediaStore.Video.Media.DATA)
                    );
                }
                mVideoId = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                mVideoDateTaken = cursor.getLong(cursor.getColumnIndex(
                        MediaStore.Video.Media.DATE_TAKEN));
                if (mImageDateTaken <= mVideoDateTaken && !fileLocation.equals(mFilePath)) {
                    Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    mUri = contentUri.buildUpon()
                            .appendPath(String.valueOf(mVideoId))
                            .build();
                    mFilePath = fileLocation;
                    Util.debugLog(LOG_TAG, "fileLocation = " + mFilePath);
                    // Blanks the old preview while the video thumbnail is fetched.
                    mThumbnail.setImageBitmap(null);

                    // Cancels a pending pop from an earlier result; it is posted again after the
                    // fetch succeeds.
                    mHandler.removeCallbacks(mThumbAnim);
                    Thread thread = new Thread(new Runnable() {
                        protected Bitmap mBitmapTmp;
                        private long dateTaken;
                        private long id;
                        private String path;
                        {
                            dateTaken = mVideoDateTaken;
                            id = mVideoId;
                            path = mFilePath;
                        }

                        @Override
                        public void run() {
                            if (path == null) {
                                return;
                            }
                            File videoFile = new File(path);
                            if (videoFile.exists()) {
                                // getThumbnail may block while the provider builds the thumbnail,
                                // which is why it runs off the handler's thread.
                                mBitmapTmp = MediaStore.Video.Thumbnails.getThumbnail(mContext.getContentResolver(),
                                        id,
                                        MediaStore.Video.Thumbnails.MINI_KIND,
                                        null
                                );
                                // The UI update runs on the thread whose Looper mHandler was
                                // created with.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked again on the UI thread. A newer image or video
                                        // that arrived meanwhile keeps priority, and this result
                                        // is dropped.
                                        if (mImageDateTaken <= dateTaken && path.equals(mFilePath)) {
                                            if (mBitmap != null) {
                                                mBitmap.recycle();
                                            }
                                            mBitmap = mBitmapTmp;
                                            if (mBitmap != null) {
                                                mThumbnail.setImageBitmap(mBitmap);
                                                mThumbnail.setScaleX(1.0f);
                                                mThumbnail.setScaleY(1.0f);
                                            } else {
                                                // A null thumbnail shows the corrupted-file icon at
                                                // 1.13 scale.
                                                mThumbnail.setImageDrawable(
                                                        mContext.getResources().getDrawable(
                                                            R.drawable.cam_photo_stack_file_corrupted_icn));
                                                mThumbnail.setScaleX(1.13f);
                                                mThumbnail.setScaleY(1.13f);
                                            }
                                            // The badge marks the preview as a video; rotation is
                                            // reset because a photo may have left one set.
                                            mVideoIndicator.setVisibility(View.VISIBLE);
                                            mThumbnail.setRotation(0);
                                            mContainer.setAlpha(1.0f);
                                            mHandler.removeCallbacks(mThumbAnim);
                                            mHandler.post(mThumbAnim);
                                        }
                                    }
                                });
                            }
                        }
                    });
                    thread.start();
                }
            } else {
                mMediaIsEmpty |= LOADER_ID_VID;
                if (mMediaIsEmpty == TRUE_EMPTY) {
                    hideThumbnail();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    }

    /**
     * Makes a hidden container visible with the photo_pop animation and clears mHide, so later
     * results only swap the image.
     */
    private Runnable mThumbAnim = new Runnable() {
        @Override
        public void run() {
            if (mHide) {
                if (mContext != null) {
                    mContainer.setVisibility(View.VISIBLE);
                    Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.photo_pop);
                    mContainer.startAnimation(anim);
                    mHide = false;
                }
            }
        }
    };

    /**
     * Created during field initialisation, so it is bound to the Looper of the thread that
     * constructs this object.
     */
    private Handler mHandler = new Handler();
}
