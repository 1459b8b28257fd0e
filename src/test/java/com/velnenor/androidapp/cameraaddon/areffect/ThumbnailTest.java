/*
 * Checks the thumbnail of the latest capture. setUp writes a 320x240 JPEG into a DCIM folder and
 * scans it into the media store before the app starts, so the app can find it at launch. Each test
 * waits for the thumbnail to load, then registers a handler activity through Robolectric's package
 * manager shadow. It taps the thumbnail frame and inspects the intent that was started. Handlers
 * have to be registered before the tap, and tapThumbnail waits for Util.isUiLocked to clear before
 * it clicks.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.velnenor.androidapp.cameraaddon.arfun.ARfunApp;
import com.velnenor.androidapp.cameraaddon.arfun.R;
import com.velnenor.host.HostSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailTest {

    /**
     * The album review activity the app is expected to target by package. VIEWER is a generic
     * ACTION_VIEW handler for the fallback case.
     */
    private static final ComponentName ALBUM =
            new ComponentName("com.sonyericsson.album", "com.sonyericsson.album.Review");
    private static final ComponentName VIEWER =
            new ComponentName("com.example.viewer", "com.example.viewer.View");

    private ARfunApp mApp;
    private File mPicture;

    @Before
    public void setUp() throws Exception {
        HostSetup.install();
        // An earlier shot in DCIM, already in the media store, before the app starts.
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "100ANDRO");
        // Creates the folder if it is missing so the FileOutputStream can open the file.
        dir.mkdirs();
        mPicture = new File(dir, "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(mPicture)) {
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MediaScannerConnection.scanFile(RuntimeEnvironment.getApplication(),
                new String[] {mPicture.getPath()}, null, null);
        mApp = HostSetup.startApp(true);
        HostSetup.runUntilReady();
    }

    private ShadowPackageManager packages() {
        return shadowOf(mApp.getPackageManager());
    }

    /**
     * The filter matches content URIs with image or video types in the default category, which is
     * what an intent passed to startActivity carries. The MIME exception is rethrown as
     * AssertionError so a bad filter fails the test at once.
     */
    private void register(ComponentName component, String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        try {
            filter.addDataType("image/*");
            filter.addDataType("video/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        packages().addActivityIfNotPresent(component);
        packages().addIntentFilterForActivity(component, filter);
    }

    private void tapThumbnail() {
        // Waits up to 3000 ms for Util.isUiLocked to turn false; the result is not checked, so the
        // click happens either way.
        HostSetup.runUntil(() -> !Util.isUiLocked(), 3000);
        mApp.findViewById(R.id.thumbnail_frame).performClick();
    }

    @Test
    public void lastCaptureIsShownAndOpensInTheAlbum() {
        ImageView thumbnail = mApp.findViewById(R.id.thumbnail);
        // Polls for up to 3 s until the container is visible and its drawable is a BitmapDrawable,
        // which means the decode has finished. 320 divided by 8 gives the width of 40 checked
        // below.
        assertTrue(HostSetup.runUntil(() -> mApp.findViewById(R.id.thumbnail_container).isShown()
                && thumbnail.getDrawable() instanceof BitmapDrawable, 3000));
        // Decoded at an eighth of its size.
        assertEquals(40, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());

        register(ALBUM, "com.android.camera.action.REVIEW");
        tapThumbnail();
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertNotNull(started);
        assertEquals("com.android.camera.action.REVIEW", started.getAction());
        assertEquals("com.sonyericsson.album", started.getPackage());
        assertEquals(Uri.parse("content://media/external/images/media/1"), started.getData());
        assertEquals("image/jpeg", started.getType());
    }

    @Test
    public void aLaterMovieTakesThePlaceOfThePicture() throws Exception {
        // The movie is 1024 zero bytes; the test depends on its scan and timestamp, not on
        // playable content.
        File movie = new File(mPicture.getParentFile(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(movie)) {
            out.write(new byte[1024]);
        }
        // Dated 60 s after the picture so that it counts as the later capture.
        movie.setLastModified(mPicture.lastModified() + 60_000);
        MediaScannerConnection.scanFile(mApp, new String[] {movie.getPath()}, null, null);
        View indicator = mApp.findViewById(R.id.video_indicator);
        assertTrue(HostSetup.runUntil(() -> indicator.getVisibility() == View.VISIBLE, 3000));
        // The picture leaves the media store, which had no movie at the start; the movie keeps
        // the thumbnail shown.
        mApp.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null);
        HostSetup.runFor(500);
        View container = mApp.findViewById(R.id.thumbnail_container);
        // With the picture row deleted, the container must stay shown at full alpha (1), with no
        // fade-out, because the movie now backs it.
        assertTrue(container.isShown());
        assertEquals(1f, container.getAlpha(), 0f);

        register(ALBUM, "com.android.camera.action.REVIEW");
        tapThumbnail();
        Intent started = shadowOf(mApp).getNextStartedActivity();
        // The first video row in the store, with the type video/mp4 instead of image/jpeg.
        assertEquals(Uri.parse("content://media/external/video/media/1"), started.getData());
        assertEquals("video/mp4", started.getType());
    }

    @Test
    public void withoutTheAlbumAViewerOpensItElseAToastSays() {
        // Waits until the fade-in reaches alpha 1 before any handler is registered.
        HostSetup.runUntil(() -> mApp.findViewById(R.id.thumbnail_container).getAlpha() == 1f,
                3000);
        register(VIEWER, Intent.ACTION_VIEW);
        tapThumbnail();
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("content://media/external/images/media/1"), started.getData());

        // With no activity left to handle the intent, nothing is started and the error toast is
        // expected.
        packages().removeActivity(VIEWER);
        tapThumbnail();
        assertNull(shadowOf(mApp).getNextStartedActivity());
        assertEquals(mApp.getString(R.string.error_other_text),
                ShadowToast.getTextOfLatestToast());
        // No screen opened over the camera, so the blind is taken down again.
        assertFalse(mApp.findViewById(R.id.blind).isShown());
    }
}
