/*
 * Host stand-in: the start runner. Launches ARfunApp in Robolectric as a fresh install would,
 * prints what is on screen, accepts the terms and closes the guide as a user would, lets about
 * five seconds of frames run, writes target/screen.png and prints the screen again.
 * Run it with: mvn -q test -Dtest=StartApp
 */
package com.velnenor.host;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velnenor.androidapp.cameraaddon.arfun.ARfunApp;
import com.velnenor.androidapp.cameraaddon.arfun.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws IOException {
        HostSetup.install();
        ARfunApp app = Robolectric.buildActivity(ARfunApp.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View root = app.getWindow().getDecorView();
        System.out.println("On screen at first start:");
        print(root);

        View box = root.findViewById(R.id.termsCheckBox);
        if (box instanceof CheckBox) {
            ((CheckBox) box).setChecked(true);
            root.findViewById(R.id.button).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        View guideButton = root.findViewById(R.id.button);
        if (guideButton != null) {
            guideButton.performClick();
        }
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        Bitmap screen = HostSetup.drawWindow(app);
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("On screen after five seconds (target/screen.png):");
        print(root);
    }

    /** Prints each view that shows, with its id and text, indented by depth. */
    private static void print(View view) {
        print(view, "");
    }

    private static void print(View view, String indent) {
        if (!view.isShown() || view.getAlpha() == 0f) {
            return;
        }
        String name = view.getId() == View.NO_ID ? ""
                : view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!name.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + name + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
