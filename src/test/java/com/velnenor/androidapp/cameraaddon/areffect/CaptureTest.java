/*
 * Tests taking pictures and recording a movie against the host's fake camera, encoders and
 * storage. Saved files are checked in three places: on disk under the app's picture or movie path,
 * in the media store, and for pictures in the broadcast that announces them. mediaPaths reads the
 * media store's file paths for one table. A separate test lowers the free space below the app's
 * minimum and expects capture to be refused with a dialog.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.velnenor.androidapp.cameraaddon.arfun.ARfunApp;
import com.velnenor.androidapp.cameraaddon.arfun.R;
import com.velnenor.host.HostSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    private ARfunApp mApp;

    @Before
    public void setUp() {
        HostSetup.install();
        mApp = HostSetup.startApp(true);
        HostSetup.runUntilReady();
    }

    /**
     * Returns the DATA column of every row in the given media-store table; try-with-resources
     * closes the cursor even when an assertion fails inside the loop.
     */
    private List<String> mediaPaths(Uri table) {
        List<String> paths = new ArrayList<>();
        try (Cursor cursor = mApp.getContentResolver().query(table,
                new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
        }
        return paths;
    }

    @Test
    public void buttonAndCameraKeySavePictures() throws Exception {
        mApp.findViewById(R.id.capture_btn).performClick();
        // The capture button hides at once on click and is expected back only after the save ends.
        assertFalse(mApp.findViewById(R.id.capture_btn).isShown());
        HostSetup.runUntilReady();
        // The camera key takes a second picture after the first is done, so two files are
        // expected.
        mApp.onKeyDown(KeyEvent.KEYCODE_CAMERA,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        View thumbnail = mApp.findViewById(R.id.thumbnail_container);
        // Waits until the thumbnail is shown and fully faded in, the sign that saving has
        // finished.
        HostSetup.runUntil(() -> thumbnail.isShown() && thumbnail.getAlpha() == 1f, 3000);

        File[] pictures = new File(Util.getPictPath()).listFiles();
        assertEquals(2, pictures.length);
        List<String> names = new ArrayList<>();
        for (File picture : pictures) {
            // 14 digits after the prefix; the optional _2 suffix lets both pictures in the same
            // second have distinct names.
            assertTrue(picture.getName(), picture.getName().matches("AR_FUN_\\d{14}(_2)?\\.jpg"));
            assertTrue(picture.length() > 0);
            names.add(picture.getPath());
        }
        assertTrue(mediaPaths(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).containsAll(names));
        List<Intent> broadcasts = shadowOf(mApp.getApplication()).getBroadcastIntents();
        // At least one NEW_PICTURE broadcast must point at one of the saved files.
        assertTrue(broadcasts.stream().anyMatch(intent ->
                "android.hardware.action.NEW_PICTURE".equals(intent.getAction())
                        && names.contains(intent.getData().getPath())));
        assertTrue(mApp.findViewById(R.id.thumbnail_container).isShown());
        assertTrue(mApp.findViewById(R.id.capture_btn).isShown());
        assertTrue(mApp.findViewById(R.id.menu_btn).isShown());
    }

    @Test
    public void lowStorageRefusesWithTheMemoryFullDialog() {
        // With 4096-byte blocks this leaves one block less than the minimum free space the app
        // requires, so capture must be refused.
        HostSetup.setFreeBlocks((int) (Util.MIN_FREESPACE_OF_SD / 4096) - 1);
        mApp.findViewById(R.id.capture_btn).performClick();
        HostSetup.runFor(1000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(mApp.getString(R.string.error_memory_full_text),
                shadowOf(dialog).getMessage().toString());
        // Passes when the picture folder is missing or empty, so no file was written.
        assertFalse(new File(Util.getPictPath()).exists()
                && new File(Util.getPictPath()).list().length > 0);
    }

    @Test
    public void recordButtonRecordsAMovie() throws Exception {
        mApp.findViewById(R.id.record_btn).performClick();
        HostSetup.runFor(1000);
        TextView time = mApp.findViewById(R.id.time_text);
        assertTrue(mApp.findViewById(R.id.record_time_container).isShown());
        String first = time.getText().toString();
        HostSetup.runFor(2000);
        String later = time.getText().toString();
        // The first reading, taken after about a second, may show 0 or 1 seconds; two seconds
        // later it must show 2 or 3.
        assertTrue(first, first.matches("REC 00:0[01]"));
        assertTrue(later, later.matches("REC 00:0[23]"));

        mApp.findViewById(R.id.record_stop_btn).performClick();
        // Stopping is checked at once; the file reaches the media store only later, so the test
        // waits up to 5 s for it.
        assertFalse(mApp.isRecording());
        HostSetup.runUntil(() -> !mediaPaths(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
                .isEmpty(), 5000);
        File[] movies = new File(Util.getMoviePath()).listFiles();
        assertEquals(1, movies.length);
        assertTrue(movies[0].getName().matches("AR_FUN_\\d{14}\\.mp4"));
        // The host's encoders pass their input through: the file holds a 640x360 YUV frame per
        // video sample, and the sound as 16-bit mono PCM at 44.1 kHz.
        long frameBytes = 640 * 360 * 3 / 2;
        // More than 60 whole frames must have been written during the roughly three seconds of
        // recording.
        assertTrue(movies[0].length() / frameBytes > 60);
        // The bytes beyond whole frames must exceed 88,200, that is one second of 16-bit mono
        // sound at 44.1 kHz.
        assertTrue(movies[0].length() % frameBytes > 44100 * 2);
        assertEquals(List.of(movies[0].getPath()),
                mediaPaths(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
        assertTrue(mApp.findViewById(R.id.capture_btn).isShown());
    }
}
