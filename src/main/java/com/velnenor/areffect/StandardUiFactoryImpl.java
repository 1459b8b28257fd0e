/*
 * Builds one horizontal row of buttons and lays it over the host activity's content. Each button
 * forwards its click to the StandardUiApi: the shutter builds a file name in the public Pictures
 * directory, while the others switch camera or theme, reset recognition, open the menu or toggle
 * recording. The shutter Button is shared with the capture listener registered just after it,
 * which disables and re-enables it around each picture. A visibility controller, also registered
 * with the api, keeps the enabled flag and shows or hides the whole row.
 */
package com.velnenor.areffect;

import android.app.Activity;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The standard UI of the engine: a row of plain buttons at the bottom of the host activity, each
 * calling the {@link StandardUiApi}. CoreImpl finds this class by name in the engine's dex.
 */
public final class StandardUiFactoryImpl implements StandardUiFactory {

    @Override
    public void createStandardUi(final StandardUiApi api) {
        final Activity activity = api.getActivity();
        final LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);

        final Button shutter = addButton(row, "Shutter", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mkdirs runs on every click, so takePicture gets a directory even if it was
                // removed after the UI was built.
                final File dir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES);
                dir.mkdirs();
                // The name carries milliseconds (SSS), so two shots in the same second still get
                // distinct files.
                final String name = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US)
                        .format(new Date());
                api.takePicture(new File(dir, "AR_EFFECT_" + name + ".jpg"));
            }
        });
        // The shutter stays disabled from the shutter moment until the picture is saved.
        api.setCaptureListener(new StandardUiApi.CaptureListener() {
            @Override
            public void onShutter() {
                shutter.setEnabled(false);
            }

            @Override
            public void onPictureTaken(String path) {
                shutter.setEnabled(true);
                Toast.makeText(activity, "Saved " + path, Toast.LENGTH_SHORT).show();
            }
        });

        addButton(row, "Camera", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between camera ids 0 and 1: 0 becomes 1 and 1 becomes 0.
                api.changeCamera(1 - api.getCameraId());
            }
        });

        // One button per theme; the current one is shown in brackets and cannot be chosen again.
        final int themeCount = api.getNumberOfThemes();
        // The buttons are built once, so the bracketed current theme and the disabled button stay
        // as they were when the row was created.
        for (int i = 0; i < themeCount; ++i) {
            // Copied to a final local so each listener keeps its own index rather than the loop
            // counter.
            final int index = i;
            final String label = api.getThemeEntry(i).mLabel;
            final boolean current = (i == api.getCurrentThemeIndex());
            addButton(row, current ? "[" + label + "]" : label, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    api.changeTheme(index);
                }
            }).setEnabled(!current);
        }

        addButton(row, "Reset", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                api.resetRecognition();
            }
        });
        addButton(row, "Menu", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                api.onMenuButtonPressed();
            }
        });
        addButton(row, "Record", new View.OnClickListener() {
            // This flag lives only in the listener and flips on every click, so the label follows
            // this button's clicks alone.
            private boolean recording = false;

            @Override
            public void onClick(View v) {
                if (recording) {
                    api.onEndVideoRecording();
                } else {
                    api.onStartVideoRecording();
                }
                recording = !recording;
                ((Button) v).setText(recording ? "Stop" : "Record");
            }
        });

        // The gravity in these FrameLayout params places the row at the bottom centre, above the
        // views already in the content.
        activity.addContentView(row, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        api.setStandardUiVisibilityController(new StandardUiApi.StandardUiVisibilityController() {
            // Kept here as well, since the host may ask from its render thread.
            private volatile boolean enabled = true;

            @Override
            public boolean isStandardUIEnabled() {
                return enabled;
            }

            @Override
            public void setStandardUIEnabled(final boolean enabled) {
                this.enabled = enabled;
                // The view change is posted to the UI thread because the setter may be called from
                // another thread; the flag above is set at once.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        row.setVisibility(enabled ? View.VISIBLE : View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Returns the button so the caller can keep it, as the shutter does, or disable it, as the
     * theme loop does.
     */
    private static Button addButton(LinearLayout row, String text, View.OnClickListener listener) {
        final Button button = new Button(row.getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        row.addView(button);
        return button;
    }
}
