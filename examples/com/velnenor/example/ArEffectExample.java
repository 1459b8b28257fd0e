package com.velnenor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.velnenor.areffect.ArEffectClient;
import com.velnenor.areffect.ArEffectClientFactory;
import com.velnenor.host.HostSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A host app using the AR Effect library: it fills an InitParam, creates the client and drives it
 * through one frame, then prints what came back. Here no engine with the expected key is
 * installed, so the library shows its version dialog and hands back a client that does nothing.
 * Run: mvn -q test -Dtest=ArEffectExample
 */
@RunWith(RobolectricTestRunner.class)
public class ArEffectExample {

    @Test
    public void run() {
        // Runs before the activity is built and before the client is created.
        HostSetup.install();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        ArEffectClient.InitParam param = new ArEffectClient.InitParam();
        param.mActivity = activity;
        param.mInitMode = ArEffectClient.InitMode.HFG;
        param.mLabel = "Example";
        param.setCaptureCallback(new ArEffectClient.CaptureCallback() {
            @Override
            public void onPrepareFrame(int width, int height) {
                System.out.println("capture: prepare " + width + "x" + height);
            }

            @Override
            public void onDrawFrame() {
                System.out.println("capture: draw");
            }

            @Override
            public void onDrawFinished() {
                System.out.println("capture: finished");
            }
        });
        param.setEventListener(event -> System.out.println("event: " + event.mType));
        param.setVideoRecordingCallback(new ArEffectClient.VideoRecordingCallback() {
            @Override
            public int onStartVideoRecording() {
                System.out.println("video: start");
                return 0;
            }

            @Override
            public void onEndVideoRecording() {
                System.out.println("video: end");
            }
        });

        // After creation the client gets the calls in the order a GL view makes them: surface
        // created, surface changed, then one frame of update, draw and end of draw.
        ArEffectClient client = ArEffectClientFactory.createClient(param);
        client.onSurfaceCreated();
        client.onSurfaceChanged(1280, 720);
        client.onUpdate();
        client.onDrawFrame();
        client.onEndDrawFrame();
        HostSetup.runFor(100);

        // Robolectric returns null here when no dialog was shown, which is printed as "none".
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog shown: " + (dialog == null ? "none"
                : shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage()));
        // Printed after the frame so it shows the client's state once the calls above have run.
        System.out.println("standard UI enabled: " + client.isStandardUIEnabled());
    }
}
