/*
 * Tests ArEffectClientFactory.createClient on a plain Activity: its argument checks, and the
 * refusal it gives when the engine package is missing or signed with an unexpected key. refusal()
 * creates an HFG client and runs the looper so the dialog appears. It then calls the client's
 * surface, frame and status methods to show none of them throws, and returns the dialog's title
 * and message joined by ": ". The engine's presence is simulated with Robolectric's package
 * manager shadow.
 */
package com.velnenor.areffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.velnenor.host.HostSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The library side: createClient's checks and its refusal when no engine has the key. */
@RunWith(RobolectricTestRunner.class)
public class ArEffectClientFactoryTest {
    /**
     * The package the factory is expected to look up as the engine.
     */
    private static final String ENGINE_PKG = "com.velnenor.androidapp.cameraaddon.areffect";

    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void setUp() {
        HostSetup.install();
        // setup() drives the activity through create, start and resume before any client is
        // created.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    /**
     * Fills only the activity and the mode, the two fields whose absence createClient rejects.
     */
    private ArEffectClient.InitParam param(Activity activity, ArEffectClient.InitMode mode) {
        ArEffectClient.InitParam param = new ArEffectClient.InitParam();
        param.mActivity = activity;
        param.mInitMode = mode;
        return param;
    }

    /** Creates a client and returns the title and text of the dialog it showed. */
    private String refusal() {
        ArEffectClient client = ArEffectClientFactory.createClient(
                param(activity, ArEffectClient.InitMode.HFG));
        // 100 ms lets the dialog the factory posts be shown before getLatestAlertDialog reads it.
        HostSetup.runFor(100);
        // The refused client takes every call and does nothing.
        client.onSurfaceCreated();
        client.onSurfaceChanged(640, 480);
        client.onUpdate();
        client.onDrawFrame();
        client.onEndDrawFrame();
        client.getStatus(1);
        // The refused client reports its standard UI as disabled.
        assertFalse(client.isStandardUIEnabled());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    @Test
    public void createClientRejectsMissingArguments() {
        // A null param, a null mode and a null activity must each throw IllegalArgumentException;
        // fail() catches any case that returns instead.
        ArEffectClient.InitParam[] cases = {
            null, param(activity, null), param(null, ArEffectClient.InitMode.VFG),
        };
        for (ArEffectClient.InitParam param : cases) {
            try {
                ArEffectClientFactory.createClient(param);
                fail();
            } catch (IllegalArgumentException expected) {
                // Refused.
            }
        }
    }

    @Test
    public void noEngineInstalledAsksForTheLatestVersion() {
        assertEquals("Update required: Install the latest engine.", refusal());
        // The dialog is shown again when the activity is restored, e.g. after process death.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        Bundle saved = new Bundle();
        // Saving state before destroy fills the bundle, and a new activity is built from it. A
        // different dialog instance, already showing, proves the refusal was restored.
        controller.pause().saveInstanceState(saved).stop().destroy();
        Robolectric.buildActivity(Activity.class).setup(saved);
        assertNotSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void engineSignedWithAnotherKeyIsRefused() {
        PackageInfo engine = new PackageInfo();
        engine.packageName = ENGINE_PKG;
        engine.applicationInfo = new ApplicationInfo();
        engine.applicationInfo.packageName = ENGINE_PKG;
        // The package carries a signature other than the one the factory accepts, so the check
        // ends in "Invalid engine".
        engine.signatures = new Signature[] {new Signature("0123456789abcdef")};
        shadowOf(activity.getPackageManager()).installPackage(engine);
        ResolveInfo receiver = new ResolveInfo();
        receiver.activityInfo = new ActivityInfo();
        receiver.activityInfo.packageName = ENGINE_PKG;
        receiver.activityInfo.name = ENGINE_PKG + ".CoreInfo";
        receiver.activityInfo.applicationInfo = engine.applicationInfo;
        // Answers the core-info action so the factory finds ENGINE_PKG as an engine and goes on to
        // check its signature.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.velnenor.areffect.ACTION_CORE_INFO"), receiver);

        assertEquals("Invalid engine: Engine could not be verified.", refusal());
    }
}
