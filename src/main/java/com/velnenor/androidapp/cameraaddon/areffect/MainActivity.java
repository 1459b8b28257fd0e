/*
 * Runs a full-screen augmented-reality camera screen. onCreate builds a SmartView whose frames are
 * drawn by a KmyContentDrawer, then wires every button to the KmyRender static switches, the
 * ActionPalette and OptionMenu popups and the ErrorDialog flows. Photo capture goes through the
 * drawer's takePicture with mPictureTakenListener. Video goes through a MovieRecorder running on
 * its own thread, with a Handler loop that draws the elapsed time. Visibility of the controls is
 * shared state: hideAllControl and showAllControl keep a nesting counter, startOrStopRecording
 * toggles single views directly, and setRecognized decides when the re-recognize prompt may
 * appear. The lifecycle methods pause, resume and tear down the SmartView, the renderer's reload
 * permission and the mute state in matching pairs, and skip all of it when the camera was disabled
 * at creation.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.ShutterCallback;
import android.media.MediaActionSound;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drararel.kmy.KmyRender;
import com.draratro.smartar.devapp.ArEffectImageCapture.OnPictureTakenListener;
import com.draratro.smartar.devapp.ContentDrawer;
import com.draratro.smartar.devapp.InitMode;
import com.draratro.smartar.devapp.RecognitionMode;
import com.draratro.smartar.devapp.SmartView;
import com.draratro.smartar.devapp.SmartView.OnCameraOpenedListener;
import com.draratro.smartar.devapp.SmartView.OnCameraReleasedListener;
import com.velnenor.androidapp.cameraaddon.arfun.R;
import com.velnenor.ui.support.SystemUiVisibilityWrapper;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity {
    /**
     * Keys for values persisted through Util.getState and Util.setState; a stored 0 means not yet
     * shown or not yet confirmed.
     */
    protected static final String PARAM_GUIDE_SHOWN = "GuideShown";
    protected static final String PARAM_TERMS_CONFIRMED = "TermsConfirmed";
    private static final String PARAM_UI_STATE = "UIState";
    private static final String PARAM_LAST_USED_TIME = "LastUsedTime";

    /**
     * Compile-time switch read by the capture button: false sends capture through takePicture,
     * true through captureScreen.
     */
    private static final boolean CAPTURE_SCREEN = false;
    private static final String TAG = "AR Effect";

    private static final String ACTION_RECORD_VIDEO = "take_video";
    private static final String ACTION_RESET = "select_reset";
    private static final String ACTION_SELECT_ACTION = "select_action";
    private static final String ACTION_SHUTTER = "take_picture";
    private static final String ACTION_TARGET = "click_target";

    /**
     * Number of consecutive unrecognized frames before the re-recognize prompt is shown.
     */
    private static final int RERECOGNIZE_INTERVAL = 30;

    /**
     * Holds a Camera.CameraInfo facing constant, which setCamera also passes to
     * SmartView.setCameraId. showAllControl and setRecognized read it to treat the front camera
     * differently.
     */
    public int mCameraFacing;

    /**
     * Sentinel for setCamera meaning "switch to the other facing". It is negative, so it cannot
     * clash with the facing constants.
     */
    private static final int FLIP_CAMERA = -1;

    /**
     * For UI handling.
     */
    Handler mHandler = new Handler();
    private WaveProgressBar mProgress;

    protected MovieRecorder mRecorder;
    private Thread mRecThread;
    private MediaActionSound mRecSound;
    private String mRecString;
    private RelativeLayout mRecordTimecontainer;

    /**
     * Loaded in onCreate from persisted state; 0 makes the guide dialog open on the first run.
     */
    private int mGuideShown = 0;
    private int mTermsConfirmed;
    /**
     * Nesting depth of hideAllControl calls. showAllControl restores the controls only when this
     * drops back to 0, and setRecognized keeps the re-recognize prompt hidden while it is above 0.
     */
    private int mAllHide = 0;
    /**
     * Set only at the very end of onCreate, so palette selections made while the activity is being
     * built do not pop up hints.
     */
    private boolean mCreated;
    /**
     * True while the re-recognize prompt is hidden and armed. setRecognized sets it when the
     * prompt is hidden and clears it when the prompt is shown, and setCamera, onResume and the
     * recognize button reset it.
     */
    protected boolean mRecognized;
    /**
     * True while the text box has the soft keyboard. It freezes rotateAllControl and tells
     * hideSoftKeyBoard whether there is a keyboard to dismiss.
     */
    private boolean mEditing;
    public int mCurrentOrientation = Configuration.ORIENTATION_UNDEFINED;

    private LastCapturedImageThumbnail mThumbController;
    private ProgressBar mShutterProgress;
    private ImageView mMenuBtn;
    private FrameLayout mPopupContainer;
    private ResetContainer mResetContainer;
    private View mRecognizeContainer;
    private FrameLayout mTextingContainer;
    private EditText mEditBox;

    private Hint mHint;

    private Activity mActivity;

    private KmyContentDrawer mDrawer;
    private SystemUiVisibilityWrapper mSysUiWrapper;

    public SmartView mSmartView;
    protected ActionPalette mActionPalette;
    public OptionMenu mOptionMenu;
    /**
     * Tells onPause whether to pause the SmartView or only cancel a pending resumer. onDestroy
     * uses it to decide whether the GL view still needs its own onPause.
     */
    private boolean mSmartViewResumed = false;

    /**
     * Resumes the SmartView and records that it did so. Any exception from onResume is printed,
     * and the flag is still set afterwards.
     */
    private Runnable mSmartViewResumer = new Runnable() {
        @Override
        public void run() {
            try {
                mSmartView.onResume();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mSmartViewResumed = true;
        }
    };

    /**
     * Posted from the camera-open callback when no camera was obtained, so the toast and finish()
     * run on the thread of mHandler, which was created with the activity. onPause removes a
     * pending copy.
     */
    private Runnable mShowCameraErrorMessage = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(mActivity, getResources().getString(R.string.error_camera_text), Toast.LENGTH_LONG).show();
            finish();
        }
    };

    /**
     * The ShutterCallback to be called when "shutter" button is pressed
     */
    private final ShutterCallback mShutterCallback = new ShutterCallback() {

        // Left empty; it is only passed through to the drawer's capture calls.
        @Override
        public void onShutter() {
        }
    };

    /**
     * The PictureCallback to be called when pictures has been taken
     */
    private final OnPictureTakenListener mPictureTakenListener = new OnPictureTakenListener() {
        // Runs when a photo file has been written. It undoes what takePicture did (spinner, hidden
        // controls, hidden mode button), broadcasts the new file, logs an analytics event and asks
        // the media scanner to index the path.
        @Override
        public void onPictureTaken(final File file) {
            closeShutterProgress();
            showAllControl();
            showModeButton();

            // Sends two broadcasts: one restricted to holders of PERMISSION_AUTO_UPLOAD, and the
            // standard platform new-picture broadcast, both carrying the file Uri.
            this.sendUploadIntent(file);

            mThumbController.hide();
            Util.sendEventGav2(EVENT_UI_ACTION, ACTION_SHUTTER, mActionPalette.getActionNameEn(), 0L, true);

            Util.scanFile(file.getAbsolutePath());
            Util.debugLog(TAG, "Picture stored: " + file.getAbsolutePath());
        }

        private void sendUploadIntent(final File file) {
            final Intent uploadIntent = new Intent(ACTION_CAMERA_NEW_PICTURE, Uri.fromFile(file));
            // FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in packages that are in the stopped
            // state get the broadcast as well.
            uploadIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            MainActivity.this.sendBroadcast(uploadIntent, PERMISSION_AUTO_UPLOAD);
            MainActivity.this.sendBroadcast(new Intent("android.hardware.action.NEW_PICTURE", Uri.fromFile(file)));
        }
    };
    private static String ACTION_CAMERA_NEW_PICTURE = "com.velnenor.android.camera.action.NEW_PICTURE";
    private static String PERMISSION_AUTO_UPLOAD = "com.velnenor.permission.SOMC_AUTO_UPLOADER";
    static final String ACTION_DOFLICK = "do_flick";
    static final String ACTION_RECOGNIZED = "activity_done";
    static final String EVENT_UI_ACTION = "ui_action";

    /**
     * Counts consecutive unrecognized frames reported to setRecognized; any recognized frame
     * resets it to 0.
     */
    private int mLostCount = 0;

    /**
     * Order matters throughout this method. mActionPalette must exist before mMenuBtn reads its
     * icon, and mEditBox is assigned only after the palette callbacks that use it are registered,
     * so those callbacks must not fire before that point. mCreated is set last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Util.debugLog("load state done.");
        super.onCreate(savedInstanceState);
        // The returned value is ignored here; the call is made for its locking side effect as
        // creation starts.
        Util.checkAndLockUI();

        mActivity = this;
        mRecString = getString(R.string.cam_strings_recording_txt);
        Util.setupGav2();

        /**
         * Load layout.
         */
        LayoutInflater li = getLayoutInflater();
        View v = li.inflate(R.layout.smart, null);
        setContentView(v);
        /**
         * Note: use SystemUiVisibilityWrapper to handle immersive full screen
         * mode.
         */
        mSysUiWrapper = SystemUiVisibilityWrapper.newInstance(v);

        // Reset so that the hide and show pairs made by the first-run dialogs below start counting
        // from zero.
        mAllHide = 0;

        mGuideShown = Util.getState(PARAM_GUIDE_SHOWN);
        mTermsConfirmed = Util.getState(PARAM_TERMS_CONFIRMED);

        // When the camera is disabled, mActivity is set to null. onStart, onResume, onPause,
        // onStop and onDestroy all test it to skip work on views and objects that were never
        // built.
        if (Util.isCameraDisabled()) {
            mActivity = null;
            Toast.makeText(this, getResources().getString(R.string.error_camera_toast_text), Toast.LENGTH_LONG).show();
            finish();

        } else {

            /**
             * Create SmartView object.
             */
            mSmartView = new SmartView(this, InitMode.HFG);
            mDrawer = new KmyContentDrawer(this, mSmartView);
            mSmartView.setContentDrawer(mDrawer);
            mSmartView.setEGLContextClientVersion(2);
            // Starts on the back camera. Because mCameraFacing was never set before this,
            // FLIP_CAMERA must not be the first value passed.
            setCamera(Camera.CameraInfo.CAMERA_FACING_BACK);

            // Both recording sounds are loaded up front so startOrStopRecording can play them
            // without delay; onDestroy releases them.
            mRecSound = new MediaActionSound();
            mRecSound.load(MediaActionSound.START_VIDEO_RECORDING);
            mRecSound.load(MediaActionSound.STOP_VIDEO_RECORDING);

            // Called by SmartView after it tries to open a camera. A null camera means failure,
            // and the error message is posted instead of shown directly from this callback.
            mSmartView.setOnCameraOpenedListener(new OnCameraOpenedListener() {
                @Override
                public void onCameraOpened(Camera camera) {
                    if (camera == null) {
                        mHandler.post(mShowCameraErrorMessage);
                    } else {
                        Camera.Parameters param = camera.getParameters();
                        List<Camera.Size> list =  param.getSupportedPictureSizes();
                        // Picks the supported picture size with the smallest summed width and
                        // height difference from 1920 x 1080. For example, 1920x1088 scores 8,
                        // 1280x720 scores 1000 and 3264x2448 scores 2712, so 1920x1088 wins.
                        // Because the comparison is strict, the first of equally close sizes is
                        // kept.
                        if (list != null && list.size() > 0) {
                            // Pick the picture size closest to 1920 x 1080.
                            Camera.Size size = null;
                            int bestDistance = 0;
                            for (Camera.Size candidate : list) {
                                int distance = Math.abs(candidate.width - 1920)
                                             + Math.abs(candidate.height - 1080);
                                if (size == null || distance < bestDistance) {
                                    size = candidate;
                                    bestDistance = distance;
                                }
                            }
                            if (size == null) {
                                size = list.get(0);
                            }
                            param.setPictureSize(size.width, size.height);
                            camera.setParameters(param);
                            Util.debugLog(TAG, "camera picture size: " + size.width + " x " + size.height);
                        }
                    }
                }
            });

            mSmartView.setOnCameraReleasedListener(new OnCameraReleasedListener() {
                @Override
                public void onCameraReleased() {
                }
            });

            // Set recognition mode.
            mSmartView.setRecognitionMode(RecognitionMode.HFG);
            // Enabling a landmark
            mSmartView.setLandmarkEnabled(true);

            View dummyFullView = findViewById(R.id.dummyFullView);
            // Whenever the system bars leave low-profile mode, low profile is reapplied one second
            // later. The mSmartView check skips this when the view was never created.
            dummyFullView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if (visibility != View.SYSTEM_UI_FLAG_LOW_PROFILE) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mSmartView != null) {
                                    mSysUiWrapper.setVisibilityFlag(View.SYSTEM_UI_FLAG_LOW_PROFILE, true);
                                    mSysUiWrapper.apply();
                                }
                            }
                        }, 1000);
                    }
                }
            });

            dummyFullView.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Any touch on the full-screen backdrop extends the Util timer. Returning
                    // false leaves the touch to be handled as normal.
                    Util.extendTimer();
                    return false;
                }
            });

            View resetBtn = findViewById(R.id.resetbtn_text);
            // Reset reloads the AR scene. KmyRender is told to reload, recognition is restarted in
            // HFG mode, the renderer reloads, and the recognition timer restarts.
            resetBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.debugLog(getPackageName(), "Click the reset button.\n");
                    // Every UI handler in this class follows this gate: it goes ahead only when
                    // Util.checkAndLockUI() returns false.
                    if (Util.checkAndLockUI()) {
                        return;
                    }
                    KmyRender.setReloadARScene(true);
                    mSmartView.setRecognitionMode(RecognitionMode.HFG);
                    mDrawer.mRender.reload();
                    Util.sendEventGav2(EVENT_UI_ACTION, ACTION_RESET, mActionPalette.getActionNameEn(), 0, false);
                    Util.resetRecognitionTimer();
                }

            });

            mHint = new Hint(this);

            mPopupContainer = (FrameLayout)findViewById(R.id.popup_container);

            // The palette's close callbacks restore the reset button and the text box that
            // mMenuBtn's click hid. onClickButton pushes the chosen action and tool mode into
            // KmyRender.
            mActionPalette = new ActionPalette(this, new ActionPalette.OnMenuActionListener() {

                @Override
                public void onClose() {
                    // The text box is visible only when the selected palette item index is 14; for
                    // any other item it is made invisible.
                    mEditBox.setVisibility(mActionPalette.getSelectedItem() == 14 ? View.VISIBLE : View.INVISIBLE);
                }

                @Override
                public void onBeforeClose() {
                    resetBtn.setVisibility(View.VISIBLE);
                }

                @Override
                public void onClickButton(final int action, final int mode) {

                    mActionPalette.clearFocus();
                    mMenuBtn.setImageDrawable(mActionPalette.getSelectedItemIcon());
                    KmyRender.setNowFaceAction(action);
                    KmyRender.setToolMode(mode);
                    // An analytics event is sent only while the reset button is invisible, which
                    // is the state the menu button leaves it in while the palette is open.
                    if(resetBtn.getVisibility() == View.INVISIBLE){
                        Util.sendEventGav2(EVENT_UI_ACTION, ACTION_SELECT_ACTION, mActionPalette.getActionNameEn(), 0, false);
                    }
                    // Hints are skipped during onCreate, since mCreated is still false. When
                    // showHint returns true, the reset button and, for item 14, the text box are
                    // shown again.
                    if(mCreated) {
                        if(mHint.showHint(mPopupContainer, mode, mActionPalette.getSelectedItem())) {
                            resetBtn.setVisibility(View.VISIBLE);
                            mEditBox.setVisibility(mActionPalette.getSelectedItem() == 14 ? View.VISIBLE : View.INVISIBLE);
                        }
                    }
                    mHint.setChecked(mActionPalette.getSelectedItem());
                    Util.sendActionCount();
                }
            });

            // Hidden at start; the palette callbacks make it visible later, and only for item 14.
            findViewById(R.id.editText).setVisibility(View.INVISIBLE);


            mMenuBtn = (ImageView) findViewById(R.id.menu_btn);
            mMenuBtn.setImageDrawable(mActionPalette.getSelectedItemIcon());
            // Opening the palette hides the reset button and the text box and dismisses any open
            // keyboard. The palette's onBeforeClose and onClose bring them back.
            mMenuBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!Util.checkAndLockUI()) {
                        mActionPalette.clearFocus();
                        mActionPalette.showMenu(mPopupContainer);
                        resetBtn.setVisibility(View.INVISIBLE);
                        mEditBox.setVisibility(View.INVISIBLE);
                        hideSoftKeyBoard();
                    }
                }
            });

            ImageView thumbnailImage = (ImageView) findViewById(R.id.thumbnail);
            mThumbController = new LastCapturedImageThumbnail(this, thumbnailImage, (ViewGroup) findViewById(R.id.thumbnail_container));
            mThumbController.load();

            ImageView thumbnailFrame = (ImageView) findViewById(R.id.thumbnail_frame);

            thumbnailFrame.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The album opens only when a last-captured file is known. The blind overlay
                    // set here is hidden again in onResume, or in launchAlbum if no viewer is
                    // found.
                    if (mThumbController.mFilePath != null && !Util.checkAndLockUI()) {
                        findViewById(R.id.blind).setVisibility(View.VISIBLE);
                        launchAlbum(mThumbController.getUri(),
                                Util.getMIMEType(mThumbController.mFilePath));
                    }
                }
            });

            View camSwitchBtn = findViewById(R.id.cam_switch);
            camSwitchBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!Util.checkAndLockUI()) {
                        // Flips between front and back camera, then reloads the renderer so the
                        // scene is rebuilt for the new camera.
                        setCamera(FLIP_CAMERA);
                        mDrawer.mRender.reload();
                    }
                }
            });
            final PackageManager pm = getPackageManager();
            // On devices without a front camera, the switch button is made fully transparent and
            // loses its listener. It keeps its place in the layout.
            if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)){
                camSwitchBtn.setAlpha(0.0f);
                camSwitchBtn.setOnClickListener(null);
            }

            mResetContainer = (ResetContainer) findViewById(R.id.reset_container);
            mRecognizeContainer = findViewById(R.id.alert_container);
            mRecognizeContainer.setVisibility(View.INVISIBLE);
            View button = mRecognizeContainer.findViewById(R.id.recognize_btn);
            // Dismissing the prompt clears mRecognized and restarts recognition. setRecognized
            // then shows the prompt again only after a recognized frame has re-armed it.
            button.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    //message dismiss
                    mRecognized = false;
                    mSmartView.setRecognitionMode(RecognitionMode.HFG);
                    mRecognizeContainer.setVisibility(View.INVISIBLE);
                }
            });

            View captureBtn = findViewById(R.id.capture_btn);
            captureBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Capture is refused while the UI is locked or before the SmartView has
                    // resumed, for example during a voice call. Only after these checks does it
                    // take the lock.
                    if(Util.isUiLocked() || !mSmartViewResumed){
                        return;
                    }
                    Util.checkAndLockUI();
                    if (CAPTURE_SCREEN) {
                        captureScreen();
                    } else {
                        takePicture();
                    }
                }
            });
            // On API 17 and lower, the capture button gets a photo-only background and a 48 dp top
            // margin, and the record button and its background are hidden. showAllControl never
            // re-shows those two on these versions.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                captureBtn.setBackgroundResource(R.drawable.cam_capture_button_photo_bg_icn);
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) captureBtn.getLayoutParams();
                param.topMargin = Util.dpToPx(48);
                captureBtn.setLayoutParams(param);
                setViewState(findViewById(R.id.record_btn), false);
                setViewState(findViewById(R.id.cap_btn_bg), false);
            }

            View guideBtn = findViewById(R.id.show_guide);
            guideBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!Util.checkAndLockUI()) {
                        showGuideDialog(false);
                    }
                }
            });

            mRecordTimecontainer = (RelativeLayout) findViewById(R.id.record_time_container);
            mRecordTimecontainer.setVisibility(View.INVISIBLE);

            ImageView recBtn = (ImageView) findViewById(R.id.record_btn);

            // The record button and the stop button share startOrStopRecording, which decides from
            // mRecorder whether to start or stop.
            recBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!Util.checkAndLockUI()) {
                        startOrStopRecording();
                    }
                }
            });

            ImageView recStopBtn = (ImageView) findViewById(R.id.record_stop_btn);
            recStopBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!Util.checkAndLockUI()) {
                        startOrStopRecording();
                    }
                }
            });
            recStopBtn.setVisibility(View.INVISIBLE);

            final FilteredImageView optionBtn = (FilteredImageView)findViewById(R.id.menu);

            mOptionMenu = new OptionMenu(this, new OptionMenu.OnMenuActionListener() {

                @Override
                public void onClose() {
                }

                @Override
                public void onBeforeClose() {
                    optionBtn.setBackground(getResources()
                            .getDrawable(R.drawable.button_background));
                }

                // The terms and license dialogs each hide the controls and mode button on open and
                // show them again in onClose, keeping mAllHide balanced.
                @Override
                public void onClickTermsButton() {
                    hideAllControl();
                    hideModeButton();
                    new ErrorDialog(mActivity, R.string.app_name,
                                R.layout.custom_terms_dialog, ErrorDialog.TYPE_TERMS_REDISP,
                                new ErrorDialog.OnCloseDialogListener() {
                                    @Override
                                    public void onClose() {
                                        showAllControl();
                                        showModeButton();
                                    }

                                    @Override
                                    public void onAccept() {
                                    }
                                });
                }

                @Override
                public void onClickLicenseButton() {
                    hideAllControl();
                    hideModeButton();
                    new ErrorDialog(mActivity, R.string.app_name,
                                R.layout.custom_license_dialog, ErrorDialog.TYPE_CUSTOM,
                                new ErrorDialog.OnCloseDialogListener() {
                                    @Override
                                    public void onClose() {
                                        showAllControl();
                                        showModeButton();
                                    }

                                    @Override
                                    public void onAccept() {
                                    }
                                });
                }
            });


            optionBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!Util.checkAndLockUI()) {
                        mOptionMenu.showMenu(mPopupContainer);
                        optionBtn.setBackground(getResources()
                                .getDrawable(R.drawable.cam_shortcut_icon_pressed_square_bg_icn));
                    }
                }
            });

            KmyRender.setShowTarget(false);
            // Show/Hide Target Button
            final FilteredImageView targetBtn = (FilteredImageView)findViewById(R.id.showTarget);
            targetBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Util.sendEventGav2(EVENT_UI_ACTION, ACTION_TARGET, null, 0, true);
                    // Toggles the target overlay in KmyRender and swaps the button icon to match
                    // the new state.
                    if (KmyRender.isShowTarget(0)) {
                        targetBtn.setImageResource(R.drawable.cam_target_off_icn);
                        KmyRender.setShowTarget(false);
                    } else {
                        targetBtn.setImageResource(R.drawable.cam_target_on_icn);
                        KmyRender.setShowTarget(true);
                    }
                }
            });

            mTextingContainer = (FrameLayout)findViewById(R.id.texting_container);

            mEditBox = (EditText)findViewById(R.id.editText);

            // Rejects typing while the active input method's locale starts with one of the listed
            // language prefixes. The text is rolled back to the snapshot taken just before the
            // change.
            mEditBox.addTextChangedListener(new TextWatcher(){
                private boolean mThrough = false;
                private CharSequence mBackup = "";
                private final String[] UNSUPPORTED_LOCALE_LIST = new String[] {
                    "ar", "bn", "fa", "hi", "hy", "iw", "ka", "kn", "ml", "mr", "ta", "te", "th"
                };

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Snapshot of the text before each edit; afterTextChanged restores it when the
                    // input locale is rejected.
                    mBackup = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The rollback below fires afterTextChanged again; mThrough skips that one
                    // re-entrant call so the rollback is not checked again.
                    if(mThrough == true) {
                        mThrough = false;
                    }
                    else {
                        // If there is no input method manager or no current subtype, the edit is
                        // accepted without a check.
                        InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (im != null && im.getCurrentInputMethodSubtype() != null) {
                            String locale = im.getCurrentInputMethodSubtype().getLocale();
                            Util.debugLog("Locale : " + locale);
                            boolean isCanUse = true;
                            // Prefix match, so a subtype locale such as "hi_IN" matches "hi". The
                            // loop checks every entry even after a match.
                            for(String unsLoc : UNSUPPORTED_LOCALE_LIST) {
                                if (locale.startsWith(unsLoc)) {
                                    isCanUse = false;
                                }
                            }
                            if(isCanUse == false) {
                                Toast.makeText(mActivity, getResources().getString(R.string.error_unsupported_char_toast_text), Toast.LENGTH_LONG).show();
                                mThrough = true;
                                s.replace(0, s.length(), mBackup);
                            }
                        }
                    }
                }
            });

            mEditBox.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Rotation is reset to 0 degrees in landscape before mEditing is set. In the
                    // reverse order, rotateAllControl would return at once and leave the controls
                    // turned.
                    rotateAllControl(0, Configuration.ORIENTATION_LANDSCAPE);
                    mEditing = true;
                }
            });

            mEditBox.setOnKeyListener(new OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean ret = false;
                    // Enter is always consumed, so no newline is inserted. The keyboard is hidden
                    // only when nothing is selected, meaning the selection start equals its end.
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        if(mEditBox.getSelectionStart() == mEditBox.getSelectionEnd()){
                        hideSoftKeyBoard();
                        }

                        ret = true;
                    }
                    return ret;
                }
            });




            Util.checkHealthOfExternalStorage();

            // Market installs that have not yet accepted the terms see the terms dialog first,
            // with controls hidden and the hint for the current item checked. Closing the dialog
            // without accepting ends the activity.
            if(Util.isThisFromMarket() && mTermsConfirmed == 0) {
                hideAllControl();
                hideModeButton();
                mHint.setChecked(mActionPalette.getSelectedItem());
                new ErrorDialog(mActivity, R.string.app_name,
                        R.layout.custom_init_terms_dialog, ErrorDialog.TYPE_TERMS,
                        new ErrorDialog.OnCloseDialogListener() {
                            @Override
                            public void onClose() {
                              if(mTermsConfirmed == 0) {
                                finish();
                              }
                            }

                            @Override
                            public void onAccept() {
                                // Acceptance is persisted before the follow-up is posted, so the
                                // guide or reset step runs after the dialog's own handling has
                                // finished.
                                Util.setState(PARAM_TERMS_CONFIRMED, 1);
                                mTermsConfirmed = 1;
                                // Trace of mAllHide for the first run: the terms dialog raised it
                                // to 1. showGuideDialog raises it to 2, and the showAllControl
                                // below lowers it to 1, so the controls stay hidden. The guide's
                                // onClose then brings it to 0 and shows them.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(mGuideShown == 0) {
                                            Util.setState(PARAM_GUIDE_SHOWN, 1);
                                            showGuideDialog(true);
                                        }
                                        else {
                                            showModeButton();
                                            mDrawer.mRender.setPath("", "");
                                            mDrawer.mRender.reload();
                                            mHint.setUnChecked(mActionPalette.getSelectedItem());
                                            mActionPalette.apply();
                                        }
                                        showAllControl();
                                    }
                                });
                            }
                        });
            } else {
                // Without a terms dialog, a first run shows the guide and marks it shown. Later
                // runs go straight to an empty renderer path and reload.
                if(mGuideShown == 0) {
                    Util.setState(PARAM_GUIDE_SHOWN, 1);
                    showGuideDialog(true);
                }
                else {
                    mDrawer.mRender.setPath("", "");
                    mDrawer.mRender.reload();
                }
            }

            // Only from here on do palette selections show hints.
            mCreated = true;
        }
    }

    /**
     * Dismisses the soft keyboard only if the text box is being edited. mEditing ends up false
     * either way, which lets rotateAllControl work again.
     */
    protected void hideSoftKeyBoard() {

        if(mEditing) {
            EditText editText = (EditText)findViewById(R.id.editText);
            InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            mEditing = false;
            return;
        }
        mEditing = false;
    }

    /**
     * With reset true, which is the first-run case, closing the guide also clears the renderer
     * path, reloads, unchecks the hint for the current item and reapplies the palette selection.
     */
    protected void showGuideDialog(final boolean reset) {
        hideAllControl();
        hideModeButton();
        new ErrorDialog(mActivity, R.string.app_name,
                    R.layout.custom_guide_dialog, ErrorDialog.TYPE_GUIDE,
                    new ErrorDialog.OnCloseDialogListener() {
                        @Override
                        public void onClose() {
                            showAllControl();
                            showModeButton();
                            if(reset) {
                                mDrawer.mRender.setPath("", "");
                                mDrawer.mRender.reload();
                                mHint.setUnChecked(mActionPalette.getSelectedItem());
                                mActionPalette.apply();
                            }
                        }

                        @Override
                        public void onAccept() {
                        }
                    });
    }

    /**
     * Adds a 60 dp spinner centred in the progress container with a fade-in. closeShutterProgress
     * removes it, and onPause uses a non-null mShutterProgress to know a capture is still pending.
     */
    public void showShutterProgress() {

        mShutterProgress = new ProgressBar(this);
        int size = Util.dpToPx(60);
        ViewGroup container = (ViewGroup)findViewById(R.id.progress_container);
        container.addView(mShutterProgress, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.theme_selector_fade_in);
        mShutterProgress.startAnimation(anim);
    }

    /**
     * Removes every child of the progress container, including a WaveProgressBar added by
     * showProgress, and forgets the spinner.
     */
    public void closeShutterProgress() {

        ViewGroup container = (ViewGroup)findViewById(R.id.progress_container);
        container.removeAllViews();
        mShutterProgress = null;
    }

    /**
     * Locks the UI and overlays the wave progress bar. Its empty click listener makes it
     * clickable, so taps land on it and not on views beneath.
     */
    public void showProgress() {
        Util.checkAndLockUI();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mProgress = (WaveProgressBar) inflater.inflate(R.layout.progress, null, false);
        ViewGroup container = (ViewGroup)findViewById(R.id.progress_container);
        container.addView(mProgress);
        mProgress.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.theme_selector_fade_in);
        mProgress.startAnimation(anim);
        mProgress.startAnim();
    }


    /**
     * Fades the wave bar out, then removes it in a posted step; the second null check covers a
     * removal that happened meanwhile. Recognition restarts in HFG mode as soon as the fade
     * begins.
     */
    public void closeProgress() {
        if (mProgress != null) {
            mSmartView.setRecognitionMode(RecognitionMode.HFG);
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.theme_selector_fade_out);
            anim.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mProgress != null) {
                                mProgress.termAnim();
                                mProgress = null;
                                ViewGroup container = (ViewGroup)findViewById(R.id.progress_container);
                                if(container != null)
                                {
                                    container.removeAllViews();
                                    // Controls come back only when the theme-selector flag is set,
                                    // or when no ErrorDialog is visible and the mode button is
                                    // showing. Even then they stay hidden while a recording is
                                    // running.
                                    if(mIsFromThemeSelector || (!ErrorDialog.isVisible() && findViewById(R.id.mode_btn).getVisibility() == View.VISIBLE))
                                    {
                                        if(mRecorder == null)
                                        {
                                            showAllControl();
                                        }
                                        mIsFromThemeSelector = false;
                                    }
                                }
                            }
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            mProgress.startAnimation(anim);
        }
    }


    /**
     * Tries the album package's review action first and falls back to the generic ACTION_VIEW. If
     * neither resolves, it shows an error toast and hides the blind overlay set by the thumbnail
     * click.
     */
    private void launchAlbum(final Uri uri, final String mimeType) {
        Log.d(TAG, "Thumbnail click!");

        // Try the album's review action.
        final Intent intentView = new Intent("com.android.camera.action.REVIEW");
        intentView.setPackage("com.sonyericsson.album");
        intentView.addCategory(Intent.CATEGORY_DEFAULT);
        intentView.setDataAndType(uri, mimeType);
        // resolveActivity returning null means no activity would accept the intent; starting it
        // anyway would throw.
        if (intentView.resolveActivity(getPackageManager()) != null) {
            startActivity(intentView);

        } else {
            // Try ACTION_VIEW.
            final Intent intentActionView = new Intent(Intent.ACTION_VIEW);
            intentActionView.addCategory(Intent.CATEGORY_DEFAULT);
            intentActionView.setDataAndType(uri, mimeType);
            if (intentActionView.resolveActivity(getPackageManager()) != null) {
                startActivity(intentActionView);
            } else {
                Toast.makeText(this, R.string.error_other_text, Toast.LENGTH_LONG).show();
                findViewById(R.id.blind).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Hide all ui control
     */
    protected void hideAllControl() {

        // Each call raises the nesting count. The popup container is hidden only when the palette
        // or option menu is open.
        mAllHide++;
        setViewState(findViewById(R.id.menu_btn), false);
        setViewState(findViewById(R.id.capture_btn), false);
        setViewState(findViewById(R.id.showTarget), false);
        setViewState(findViewById(R.id.reset_container), false);
        setViewState(findViewById(R.id.thumbnail_container), false);
        setViewState(findViewById(R.id.cam_switch), false);
        setViewState(findViewById(R.id.show_guide), false);
        setViewState(findViewById(R.id.menu), false);
        setViewState(findViewById(R.id.record_btn), false);
        setViewState(findViewById(R.id.cap_btn_bg), false);
        setViewState(mTextingContainer, false);

        if(mActionPalette.isVisible() || mOptionMenu.isVisible()) {
            setViewState(mPopupContainer, false);
        }
    }

    /**
     * Show all ui control
     */
    protected void showAllControl() {

        // These two containers are shown on every call, even when an outer hide keeps the rest
        // hidden.
        setViewState(findViewById(R.id.themeselector_container), true);
        setViewState(mPopupContainer, true);

        // Clamped at 0, so an extra showAllControl cannot push the counter negative and swallow a
        // later hide.
        mAllHide--;
        if(mAllHide <= 0) {
            mAllHide = 0;
            setViewState(findViewById(R.id.menu_btn), true);
            setViewState(findViewById(R.id.capture_btn), true);
            // The target button returns only on the back camera, matching setCamera, which hides
            // it for the front one.
            if(mCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                setViewState(findViewById(R.id.showTarget), true);
            }
            setViewState(findViewById(R.id.reset_container), true);
            setViewState(findViewById(R.id.thumbnail_container), true);
            setViewState(findViewById(R.id.cam_switch), true);
            setViewState(findViewById(R.id.show_guide), true);
            setViewState(findViewById(R.id.menu), true);
            // The record button and its background are restored only above API 17, the versions
            // where onCreate did not remove recording.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                setViewState(findViewById(R.id.record_btn), true);
                setViewState(findViewById(R.id.cap_btn_bg), true);
            }
            setViewState(mTextingContainer, true);

        }
    }

    /**
     * Hidden views stay in the layout (INVISIBLE, not GONE) and are disabled as well, so they
     * cannot be clicked.
     */
    private void setViewState(View view, boolean state) {
        view.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
        view.setEnabled(state);
    }

    protected void hideModeButton() {
        setViewState(findViewById(R.id.mode_btn), false);
    }

    protected void showModeButton() {
        setViewState(findViewById(R.id.mode_btn), true);
    }

    /**
     * Does nothing while the text box is being edited. Otherwise it rotates each control and then
     * passes the orientation to the dialogs, popups, hint and reset container.
     */
    public void rotateAllControl(int degree, int orientation) {
        if(mEditing == true)
            return;

        setViewRotation(findViewById(R.id.mode_btn), degree);
        setViewRotation(findViewById(R.id.menu_btn), degree);
        setViewRotation(findViewById(R.id.capture_btn), degree);
        setViewRotation(findViewById(R.id.showTarget), degree);
        setViewRotation(findViewById(R.id.resetbtn_bg), degree);
        setViewRotation(findViewById(R.id.resetbtn_text), degree);
        setViewRotation(findViewById(R.id.cam_switch), degree);
        setViewRotation(findViewById(R.id.thumbnail_container), degree);
        setViewRotation(findViewById(R.id.show_guide), degree);
        setViewRotation(findViewById(R.id.menu), degree);
        setViewRotation(findViewById(R.id.record_btn), degree);

        setViewRotation(findViewById(R.id.record_stop_btn), degree);
        setViewRotation(mRecordTimecontainer, degree);
        setViewRotation(mRecognizeContainer, degree);

        setViewRotation(mTextingContainer, degree);
        View edititem = findViewById(R.id.editText);
        FrameLayout.LayoutParams par = (FrameLayout.LayoutParams)edititem.getLayoutParams();
        // Edit box top margin: 0 in portrait, and in landscape 44 dp on tablets or 36 dp on
        // phones.
        par.topMargin = (orientation == Configuration.ORIENTATION_PORTRAIT) ? Util.dpToPx(0) :
                        (Util.isTablet() == true) ? Util.dpToPx(44) : Util.dpToPx(36);
        edititem.setLayoutParams(par);

        setRecordTimeContainerOrientation(orientation);
        mResetContainer.setOrientationForPhone(orientation);

        ErrorDialog.setOrientation(orientation);
        mOptionMenu.setOrientation(orientation);
        mActionPalette.setOrientation(orientation);
        mHint.setOrientation(orientation);

        // The capture and record backdrop uses a separate portrait drawable; any other orientation
        // gets the default one.
        ImageView bg = (ImageView) findViewById(R.id.cap_btn_bg);
        int id = R.drawable.cam_capture_button_photo_video_bg_icn;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            id = R.drawable.cam_capture_button_photo_video_bg_port_icn;
        }
        bg.setImageDrawable(getResources().getDrawable(id));

    }

    /**
     * In portrait the margins are offset by half the difference of width and height, the shift a
     * quarter turn about the centre causes. For w=200 and h=40 that gives leftMargin -80 and
     * bottomMargin 80. Other orientations clear both margins.
     */
    protected void setRecordTimeContainerOrientation(int orientation) {
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)mRecordTimecontainer.getLayoutParams();
        int w = mRecordTimecontainer.getMeasuredWidth();
        int h = mRecordTimecontainer.getMeasuredHeight();

        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Not measured yet: retry once layout has happened.
            if(w == 0) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setRecordTimeContainerOrientation(orientation);
                    }
                });
            }
            // While w is 0 these margins come out as 0, and the posted retry repeats until a
            // measured width is available.
            param.leftMargin = (-w / 2) + (h / 2);
            param.bottomMargin = (w / 2) - (h / 2);
        }
        else {
            param.leftMargin = 0;
            param.bottomMargin = 0;
        }
        mRecordTimecontainer.setLayoutParams(param);
    }

    private void setViewRotation(View view, int degree){
        if (view != null) {
            view.setRotation(degree);
        }
    }

    /**
     * Every camera change clears mRecognized and restarts the recognition timer. The front camera
     * hides the target and reset buttons.
     */
    protected void setCamera(int facing) {
        mRecognized = false;

        if (facing == FLIP_CAMERA) {
            mCameraFacing = (mCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK)
                    ? Camera.CameraInfo.CAMERA_FACING_FRONT
                            : Camera.CameraInfo.CAMERA_FACING_BACK;
        } else {
            mCameraFacing = facing;
        }

        if (mCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            findViewById(R.id.showTarget).setVisibility(View.INVISIBLE);
            findViewById(R.id.reset_btn).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.showTarget).setVisibility(View.VISIBLE);
            findViewById(R.id.reset_btn).setVisibility(View.VISIBLE);
        }
        // The facing constant itself is used as the camera id here.
        mSmartView.setCameraId(mCameraFacing);
        Util.resetRecognitionTimer();
    }

    /**
     * Unbind all of the bit map drawable of this view and its children.
     * @param view - View interface from params
     */
    private void unbindDrawables(View view) {
        // Detaches each background drawable's callback, then recurses into children before
        // removing them from their parent.
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup)view).getChildAt(i));
            }
            ((ViewGroup)view).removeAllViews();
        }
    }

    /**
     * The first press of the hardware camera key acts like tapping the capture button, but only
     * while that button is visible, and the key is consumed. Repeats and other keys go to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        if (event.getRepeatCount() == 0 && keyCode == KeyEvent.KEYCODE_CAMERA) {
            final View captureBtn = findViewById(R.id.capture_btn);
            if (captureBtn.getVisibility() == View.VISIBLE) {
                captureBtn.callOnClick();
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Back closes the topmost layer first: dialog, then palette, then option menu, then a running
     * recording. Each later step runs only when the previous close call returned false. With
     * nothing left to close, back falls through to the default handling.
     */
    @Override
    public void onBackPressed() {
        Util.extendTimer();
        if (!ErrorDialog.close()) {
            if(!mActionPalette.close()) {
                if(!mOptionMenu.close()) {
                    if (mRecorder != null) {
                        startOrStopRecording();
                    } else {
                        super.onBackPressed();
                    }
                }
            }
        }
    }

    /**
     * All teardown is skipped when mActivity is null, because onCreate then built none of these
     * objects.
     */
    @Override
    protected void onDestroy() {
        int backupUIState = 0;
        if (mActivity != null) {
            mThumbController.terminate();
            mRecSound.release();
            // If the SmartView never resumed, the GL view is paused directly before the SmartView
            // is destroyed.
            if (!mSmartViewResumed) {
                GLSurfaceView glSurfaceView = (GLSurfaceView)findViewById(R.id.glview);
                glSurfaceView.onPause();
            }
            mSmartView.onDestroy();
        }
        super.onDestroy();
        if (mActivity != null) {
            unbindDrawables(findViewById(R.id.rootview));
            Util.setLongState(PARAM_LAST_USED_TIME, System.currentTimeMillis());
            // Persists the last-use time in milliseconds and a UI state of 0.
            Util.setState(PARAM_UI_STATE, backupUIState);
            Util.debugLog("save state done.");
        }
    }

    /**
     * The renderer reload is decided before super.onResume: onPause disallowed reloads, so coming
     * back from a pause reloads once, and reloads are allowed again afterwards.
     */
    @Override
    protected void onResume() {
        mRecognized = false;
        if (mActivity != null) {
            findViewById(R.id.blind).setVisibility(View.INVISIBLE);
            Util.checkAndLockUI();
            if (!mDrawer.mRender.isAllowReload()) {
                mDrawer.mRender.reload();
            }
        }
        super.onResume();
        if (mActivity == null) {
            return;
        }
        mDrawer.mRender.setAllowReload(true);
        // The palette selection is reapplied only when no dialog is showing.
        if(!ErrorDialog.isVisible()) {
            mActionPalette.apply();
        }
        Util.resetRecognitionTimer();
        // During a voice call, an error dialog is shown and the SmartView is not resumed, which
        // keeps capture disabled through mSmartViewResumed.
        if (Util.isDuringVoiceCall(this)) {
            new ErrorDialog(this, R.string.cam_strings_error_message_during_voice_call_title,
                    R.string.cam_strings_error_message_during_voice_call_txt, ErrorDialog.TYPE_DESTROY);
            mSmartViewResumed = false;
        } else {
            mSmartViewResumer.run();
        }
        // If the last captured file was deleted while the activity was away, the thumbnail is
        // reloaded.
        if (mCreated && mThumbController.mFilePath != null) {
            if (!new File(mThumbController.mFilePath).exists()) {
                Util.debugLog("Movie is deleted");
                mThumbController.load();
            }
        }

        Util.extendTimer();
        // Paired with the unmute in onPause: the mute applies only on devices where Util reports
        // the shutter sound cannot be disabled.
        if (!Util.isAbleToDisableShutterSound()) {
            Util.mute();
        }
    }

    @Override
    protected void onPause() {
        if (mActivity != null) {
            Util.sendActionCount();
          if (!Util.isAbleToDisableShutterSound()) {
            Util.unmute();
          }
            // Any running recording is stopped and the option menu force-closed before the
            // renderer loses reload permission.
            tryStopRecording();
            mOptionMenu.forceClose();
            KmyRender.setAbortLoading();
            Util.stopTimer();
            mDrawer.mRender.setAllowReload(false);

            // A photo still in progress is abandoned: the spinner and controls are restored, and
            // the thumbnail container and thumbnail are hidden.
            if(mShutterProgress != null) {
                closeShutterProgress();
                showAllControl();
                showModeButton();
                findViewById(R.id.thumbnail_container).setVisibility(View.INVISIBLE);
                mThumbController.hide();
            }

            // Reached with no dialog open and the mode button visible, the controls are shown once
            // more, lowering the hide counter.
            if(!ErrorDialog.isVisible() && findViewById(R.id.mode_btn).getVisibility() == View.VISIBLE) {
                showAllControl();
            }

            // Pauses the SmartView if it was resumed; otherwise it cancels any pending resumer so
            // it cannot run after the pause.
            if (mSmartViewResumed) {
                mSmartView.onPause();
            } else {
                mHandler.removeCallbacks(mSmartViewResumer);
            }
            mHandler.removeCallbacks(mShowCameraErrorMessage);
        }
        isFinishing();
        super.onPause();
    }

    /**
     * Stops a running recording and drops the thread reference, so a new recording does not wait
     * on the old thread's isAlive check.
     */
    public void tryStopRecording() {
        if(mRecorder != null) {
            startOrStopRecording();
            mRecThread = null;
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onStart() {

        super.onStart();
        if (mActivity == null) {
            return;
        }
        // On phones, the UI root gets 42 dp of right padding unless Talkback is active, in which
        // case the padding is removed.
        if (!Util.isTablet()) {
            final View root = findViewById(R.id.ui_root);
            if (Util.isActiveTalkback()) {
                root.setPadding(0, 0, 0, 0);
            } else {
                root.setPadding(0, 0, Util.dpToPx(42), 0);
            }
            root.requestLayout();
        }
        Util.setStateGav2(true);
        // From KitKat on, low profile is set with translucent status and navigation window flags.
        // Older versions instead request layout behind a hidden navigation bar with a translucent
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mSysUiWrapper.setTranslucentBackgroundOpacity(-2);
            mSysUiWrapper.setVisibilityFlag(View.SYSTEM_UI_FLAG_LOW_PROFILE, true);
            mSysUiWrapper.apply();

            int flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;

            android.view.WindowManager.LayoutParams winparams = getWindow().getAttributes();
            winparams.flags |= flags;
            getWindow().setAttributes(winparams);
        } else {
            mSysUiWrapper.setVisibilityFlag(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION, true)
                    .setTranslucentBackground(true)
                    .setTranslucentBackgroundOpacity(-2);
            mSysUiWrapper.setVisibilityFlag(View.SYSTEM_UI_FLAG_LOW_PROFILE, true);
            mSysUiWrapper.apply();
        }
    }

    /**
     * Skipped when the camera was disabled, mirroring onStart.
     */
    @Override
    public void onStop() {
        if (mActivity != null) {
            Util.setStateGav2(false);
        }
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // A touch anywhere dismisses an open keyboard, then is forwarded to the renderer, when one
        // exists, before default handling.
        hideSoftKeyBoard();

        if (mDrawer.mRender != null) {
            mDrawer.mRender.onTouchEvent(event);
        }

        return super.onTouchEvent(event);
    }

    private void takePicture() {
        // Capture continues only when checkHealthOfExternalStorage returns false, and then only
        // when free space is at least Util.MIN_FREESPACE_OF_SD; otherwise a memory-full dialog is
        // shown.
        if (!Util.checkHealthOfExternalStorage()) {
            if (Util.getFreeSpaceOfExternalStorage() < Util.MIN_FREESPACE_OF_SD) {
                new ErrorDialog(this, R.string.error_memory_full_title, R.string.error_memory_full_text, ErrorDialog.TYPE_NORMAL);
                return;
            }
            ContentDrawer drawer = mSmartView.getContentDrawer();
            if (drawer instanceof KmyContentDrawer) {
                boolean captureNotStarted = ((KmyContentDrawer) drawer).takePicture(Util.getPictPath(), Util.genPictFileName(),
                        mShutterCallback, mPictureTakenListener);
                // When the drawer's takePicture returns false, controls and the mode button are
                // hidden and the spinner is shown. mPictureTakenListener and onPause undo each of
                // these steps.
                if (!captureNotStarted) {
                    hideAllControl();
                    hideModeButton();
                    Util.checkAndLockUI();
                    showShutterProgress();
                }
            } else {
                Util.debugLog(TAG, "not supported at this ContentDrawer");
            }
        }
    }

    /**
     * Captures screen image.
     */
    private void captureScreen() {
        // Screen capture goes to the same picture path and listener as takePicture, but adds no
        // spinner or hiding.
        ContentDrawer drawer = mSmartView.getContentDrawer();
        if (drawer instanceof KmyContentDrawer) {
            ((KmyContentDrawer) drawer).capture(Util.getPictPath(), Util.genPictFileName(),
                    mShutterCallback, mPictureTakenListener);
        } else {
            Util.debugLog(TAG, "not supported at this ContentDrawer");
        }
    }

    /**
     * Toggles recording. A non-null mRecorder means stop. Otherwise a start is attempted unless
     * the previous recording thread is still alive. The result is true only when that old thread
     * blocked the start, and false in every other case.
     */
    public boolean startOrStopRecording() {
        boolean ret = true;
        Util.checkAndLockUI();
        // Stopping re-enables sound effects and the palette sound, plays the stop sound, logs the
        // elapsed time and ends encoding. It restores each control directly rather than through
        // showAllControl.
        if (mRecorder != null) {
            Util.setSEEnabled(true, mResetContainer);
            mActionPalette.unmute();
            Util.setSEEnabled(true, mRecognizeContainer);
            // Mute and unmute here apply only where the shutter sound can be disabled, the
            // opposite case from onResume and onPause.
            if (Util.isAbleToDisableShutterSound()) {
                Util.unmute();
            }
            mRecSound.play(MediaActionSound.STOP_VIDEO_RECORDING);
            Util.sendEventGav2(EVENT_UI_ACTION, ACTION_RECORD_VIDEO, mActionPalette.getActionNameEn(), mRecorder.getElapsed(), true);
            mRecorder.stopEncode();
            mRecorder = null;
            KmyRender.setVideoMode(false);
            setViewState(findViewById(R.id.cam_switch), true);
            setViewState(findViewById(R.id.show_guide), true);
            setViewState(findViewById(R.id.menu), true);
            setViewState(findViewById(R.id.mode_btn), true);
            setViewState(findViewById(R.id.capture_btn), true);
            setViewState(findViewById(R.id.record_btn), true);
            setViewState(findViewById(R.id.cap_btn_bg), true);
            setViewState(findViewById(R.id.record_stop_btn), false);
            stopRecordTimeUI();
            ((ImageView) findViewById(R.id.record_btn)).setImageDrawable(getResources().getDrawable(R.drawable.video_record));
            ret = false;


        } else if (!(mRecThread != null && mRecThread.isAlive())) {

            // A start is attempted only when checkHealthOfExternalStorage returns false, audio is
            // available and free space is at least the minimum. The other cases show a dialog.
            if (Util.checkHealthOfExternalStorage()) {

            } else if (!Util.isAudioResourceAvailable()) {
                new ErrorDialog(this, R.string.error_cannot_record_dialog_title,
                        R.string.error_cannot_record_text, ErrorDialog.TYPE_NORMAL);

            } else if (Util.getFreeSpaceOfExternalStorage() < Util.MIN_FREESPACE_OF_SD) {
                new ErrorDialog(this, R.string.error_memory_full_title, R.string.error_memory_full_text, ErrorDialog.TYPE_NORMAL);

            } else {

                // Starting recording.
                Util.setSEEnabled(false, mResetContainer);
                // During recording, the reset container, the palette and the recognize prompt are
                // silenced, so their sounds stay out of the recording.
                mActionPalette.mute();
                Util.setSEEnabled(false, mRecognizeContainer);
                mRecSound.play(MediaActionSound.START_VIDEO_RECORDING);
                if (Util.isAbleToDisableShutterSound()) {
                    Util.mute();
                }

                mRecorder = new MovieRecorder();
                // The thread keeps its own reference, because mRecorder is set to null on stop
                // while encoding is still finishing.
                final MovieRecorder recorder = mRecorder;

                mRecThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Get external path
                        final File mediaStorageDir = new File(Util.getMoviePath());
                        // Nothing is recorded if the movie directory neither exists nor can be
                        // created.
                        if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {
                            final String path = Util.getMoviePath() + File.separator
                                    + Util.genMovieFileName();

                            KmyRender.setVideoMode(true);
                            // Video mode stays on in KmyRender while encodeCameraToMpeg blocks;
                            // the post below runs only after it returns.
                            recorder.encodeCameraToMpeg(path, 30, 1, mCurrentOrientation);
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    // Back on the handler thread: a missing output file brings
                                    // back the thumbnail container, while an existing one hides
                                    // the old thumbnail and is handed to the media scanner.
                                    if (!new File(path).exists()) {
                                        findViewById(R.id.thumbnail_container).setVisibility(View.VISIBLE);
                                    } else {
                                        mThumbController.hide();
                                        Util.scanFile(path);
                                        Util.debugLog(TAG, "Picture stored: " + path);
                                    }
                                }
                            });
                        }
                    }
                });
                mRecThread.start();

                // While recording, only the stop button is left enabled among these controls, and
                // the record button icon becomes the stop icon.
                setViewState(findViewById(R.id.cam_switch), false);
                setViewState(findViewById(R.id.show_guide), false);
                setViewState(findViewById(R.id.menu), false);
                setViewState(findViewById(R.id.mode_btn), false);
                setViewState(findViewById(R.id.thumbnail_container), false);
                setViewState(findViewById(R.id.capture_btn), false);
                setViewState(findViewById(R.id.record_btn), false);
                setViewState(findViewById(R.id.cap_btn_bg), false);
                setViewState(findViewById(R.id.record_stop_btn), true);

                startRecordTimeUI();
                ((ImageView) findViewById(R.id.record_btn)).setImageDrawable(getResources().getDrawable(R.drawable.video_record_stop));

            }
            ret = false;
        }

        return ret;
    }

    /**
     * Self-reposting loop: every 100 ms it redraws the elapsed time, and it ends on the first run
     * that finds mRecorder null.
     */
    private void startRecordTimeUI() {

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if(mRecorder == null) {
                    return;
                }

                if(mRecordTimecontainer.getVisibility() == View.INVISIBLE) {
                        mRecordTimecontainer.setVisibility(View.VISIBLE);
                }

                // Elapsed time is treated as seconds. 3725 is shown as 01:02:05 with hours, and
                // 125 as 02:05 without them.
                int time = mRecorder.getElapsed();
                TextView text = (TextView) mRecordTimecontainer.findViewById(R.id.time_text);
                int hour = (time / 3600);
                int minute = (time / 60) % 60;
                int second = (time % 60);
                if(hour > 0) {
                    text.setText(String.format(Locale.ENGLISH, mRecString + " %02d:%02d:%02d", hour, minute, second));
                }
                else {
                    text.setText(String.format(Locale.ENGLISH, mRecString + " %02d:%02d", minute, second));
                }
                // Extending the timer each tick keeps the Util timer from running out during a
                // recording.
                Util.extendTimer();
                mHandler.postDelayed(this, 100);
            }
        });
    }

    /**
     * Only hides the label; the update loop ends on its own once mRecorder is null.
     */
    private void stopRecordTimeUI() {
        mRecordTimecontainer.setVisibility(View.INVISIBLE);
    }

    public SmartView getSmartView() {
        return mSmartView;
    }

    public void fetchTheme() { }

    public boolean isRecording() {
        return mRecorder != null;
    }

    /**
     * Called with each recognition result.
     */
    public void setRecognized(boolean rec) {
        if (rec) {
            mLostCount = 0;
        } else {
            mLostCount++;
        }

        // Any recognized frame that arrives while the prompt is unarmed, or any frame while
        // controls are hidden, the front camera is active or a popup is open, hides the prompt and
        // arms it.
        if((rec && !mRecognized) || mAllHide > 0 || mCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT || mPopupContainer.getChildCount() > 0) {
            mRecognizeContainer.setVisibility(View.INVISIBLE);
            mRecognized = true;
        }

        // The prompt appears on the 31st consecutive lost frame or later, as mLostCount must
        // exceed RERECOGNIZE_INTERVAL. It also needs an armed prompt, no hidden controls, the back
        // camera and no open popup. Showing it disarms it, so it does not reappear until re-armed.
        if(mLostCount > RERECOGNIZE_INTERVAL && mAllHide == 0 && mRecognized && mCameraFacing != Camera.CameraInfo.CAMERA_FACING_FRONT && mPopupContainer.getChildCount() == 0) {
            mRecognizeContainer.setVisibility(View.VISIBLE);
            mRecognized = false;
        }
    }

    public String getActionNameEn() {
        return mActionPalette.getActionNameEn();
    }

    /**
     * Read and cleared in closeProgress, where it lets the controls return even while a dialog is
     * visible.
     */
    private boolean mIsFromThemeSelector = false;
}
