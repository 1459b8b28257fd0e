/*
 * Runs the camera screen as a selectable capturing mode: a mode button opens a
 * CapturingModeSelector over the screen, and picking a mode or finishing closes it again. The
 * requested mode name comes from an intent extra and defaults to "AR Effect"; only that name sets
 * the button icon and the white background. The selector is created in onResume and released in
 * onPause, and the thermal service binding follows the same pairing. While the selector is open,
 * the palette and option menu are force-closed and the shared controls are hidden; each path that
 * closes it shows them again.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velnenor.androidapp.cameraaddon.arfun.R;
import com.velnenor.camera.addon.capturingmode.CapturingModeSelector;

public class AddOnClient extends MainActivity implements View.OnClickListener {

    public static final String MODE_NAME = "AR Effect";

    private CapturingModeSelector mCapturingModeSelector;
    private String mCurrentModeName;
    private ImageView mButton;
    private ThermalAlertReceiver mThermalMon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mButton = (ImageView)findViewById(R.id.mode_btn);
        mButton.setOnClickListener(this);

        mCurrentModeName = getRequestedModeName(getIntent());
        updateViews();

        mThermalMon = new ThermalAlertReceiver(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mCurrentModeName = getRequestedModeName(intent);
        updateViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Ensures the camera add-on library is available and sets up a CapturingModeSelector.
        try {
            // Loading the class by name first checks that the library is present. If it isn't, or
            // if a SecurityException is raised during setup, the activity finishes.
            Class.forName("com.velnenor.camera.addon.capturingmode.CapturingModeSelector");
            ViewGroup modeSelectorContainer = (ViewGroup)findViewById(R.id.modeselector_container);
            mCapturingModeSelector = new CapturingModeSelector(this, modeSelectorContainer);
            mCapturingModeSelector.setOnModeSelectListener(new MyOnModeSelectListener());
            mCapturingModeSelector.setOnModeFinishListener(new MyOnModeFinishListener());
        } catch (ClassNotFoundException cnfe) {
            Util.debugLog("Camera add-on library not found. Handle the exception, eg. finish the activity.");
            cnfe.printStackTrace();
            finish();
        } catch (SecurityException se) {
            Util.debugLog("Camera add-on permission not granted. Handle the exception.");
            se.printStackTrace();
            finish();
        }

        mThermalMon.bindThermalService();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Closes an open selector before releasing it, which also restores the mode button and the
        // controls.
        closeModeSelector();

        // Release the instance of the CapturingModeSelector object
        if (mCapturingModeSelector != null) {
            mCapturingModeSelector.release();
            // Setting the field to null makes onClick, rotateAllControl and the listeners skip the
            // selector until onResume creates a new one.
            mCapturingModeSelector = null;
        }

        mThermalMon.unbindThermalService();
    }

    @Override
    protected void onDestroy() {
        mButton = null;
        mThermalMon = null;
        super.onDestroy();
    }

    // Called when the addon mode button is clicked.
    @Override
    public void onClick(View v) {
        // Does nothing while no selector exists, for example between onPause and onResume. The
        // popups are closed without animation so they don't stay over the selector.
        if (mCapturingModeSelector != null) {
            mCapturingModeSelector.open(mCurrentModeName);
            mButton.setVisibility(View.INVISIBLE);
            mActionPalette.forceClose();
            mOptionMenu.forceClose();
            hideAllControl();
        }
    }

    @Override
    public void onBackPressed() {
        // closeModeSelector returns true only when it closed an open selector, and in that case
        // the back press is consumed.
        if (!closeModeSelector()) {
            // The mode selector view is not visible so delegate back press to super.
            super.onBackPressed();
        }
    }

    protected boolean closeModeSelector() {
        // If CapturingModeSelector is open, close it.
        if (mCapturingModeSelector != null && mCapturingModeSelector.isOpened()) {
            mCapturingModeSelector.close();
            // mButton is cleared in onDestroy, hence the null check.
            if (mButton != null) {
                mButton.setVisibility(View.VISIBLE);
            }
            showAllControl();
            return true;
        }
        return false;
    }

    @Override
    public void rotateAllControl(final int endDegree, final int orient) {
        super.rotateAllControl(endDegree, orient);
        // The button is rotated only while a selector exists.
        if (mCapturingModeSelector != null) {
            mCapturingModeSelector.setUiOrientation(orient);
            mButton.setRotation(endDegree);
        }
    }

    private String getRequestedModeName(Intent intent) {
        // Falls back to MODE_NAME both when there are no extras and when the extra is absent.
        String mode = AddOnClient.MODE_NAME;
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            mode = bundle.getString("com.velnenor.camera.addon.intent.extra.CAPTURING_MODE", AddOnClient.MODE_NAME);
        }
        return mode;
    }

    private void updateViews() {
        // Any other mode name leaves the icon and background as they were.
        if(AddOnClient.MODE_NAME.equals(mCurrentModeName)) {
            mButton.setImageResource(R.drawable.cam_cap_mode_ar_fun_icn);
            getWindow().getDecorView().setBackgroundColor(Color.WHITE);
        }
    }

    private class MyOnModeSelectListener implements CapturingModeSelector.OnModeSelectListener {

        public void onModeSelect(String modeName) {
            if (mCapturingModeSelector != null) {
                mCapturingModeSelector.close();
                mButton.setVisibility(View.VISIBLE);
                showAllControl();
                // The chosen name is recorded after the selector closes, and updateViews then
                // refreshes the button for the new mode.
                mCurrentModeName = modeName;
                updateViews();
            }

        }
    }

    private class MyOnModeFinishListener implements CapturingModeSelector.OnModeFinishListener {

        @Override
        public void onModeFinish() {

            // Finishing the mode hides the selector and then ends the activity.
            if (mCapturingModeSelector != null) {
                mCapturingModeSelector.close();
                mButton.setVisibility(View.VISIBLE);
                finish();
            }

        }
    }
}
