/*
 * Tests MovieRecorder alone: when stopEncode is called before encodeCameraToMpeg, recording ends
 * at once, no time is counted and no movie file is left at the target path. TemporaryFolder gives
 * each run a fresh folder that JUnit deletes afterwards.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.res.Configuration;

import com.velnenor.host.HostSetup;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MovieRecorderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        HostSetup.install();
    }

    @Test
    public void removesTheFileWhenNothingWasRecorded() throws Exception {
        File movie = new File(folder.getRoot(), "AR_FUN_empty.mp4");
        MovieRecorder recorder = new MovieRecorder();
        // Stopped before it starts: the encoders and muxer are set up and ended at once.
        recorder.stopEncode();
        // Runs with the stop already requested, so the call returns once setup and shutdown are
        // done.
        recorder.encodeCameraToMpeg(movie.getPath(), 30, 1, Configuration.ORIENTATION_PORTRAIT);
        // Elapsed time is 0 because no sample was recorded, and the empty file is deleted.
        assertEquals(0, recorder.getElapsed());
        assertFalse(movie.exists());
    }
}
