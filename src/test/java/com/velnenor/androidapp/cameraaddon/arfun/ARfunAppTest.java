package com.velnenor.androidapp.cameraaddon.arfun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.view.View;

import com.velnenor.host.HostSetup;
import com.velnenor.host.ShadowSmartCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class ARfunAppTest {

    @Before
    public void setUp() {
        HostSetup.install();
    }

    @Test
    public void launchInflatesTheScreenAndOpensTheCamera() {
        ARfunApp app = Robolectric.buildActivity(ARfunApp.class).setup().get();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        for (int id : new int[] {R.id.capture_btn, R.id.menu_btn, R.id.menu, R.id.mode_btn}) {
            assertNotNull(app.findViewById(id));
        }
        Camera camera = ShadowSmartCore.getOpenCamera();
        assertNotNull(camera);
        Camera.Size size = camera.getParameters().getPictureSize();
        assertEquals(2048, size.width);
        assertEquals(1152, size.height);
    }
}
