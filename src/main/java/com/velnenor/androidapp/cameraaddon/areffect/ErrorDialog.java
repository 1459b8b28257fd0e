/*
 * Shows error, guide and terms dialogs in two ways: NORMAL and DESTROY build a system AlertDialog,
 * while GUIDE, CUSTOM, TERMS and TERMS_REDISP inflate a layout into the popup_container view of
 * ARfunApp.getActivity() and fade it in. The static sPopup and sType track the most recent custom
 * popup, so the static close, forceClose, isVisible and setOrientation act on it no matter which
 * instance showed it. The popup's button calls onAccept unless close() tagged it "cancelled", then
 * onClose, then closeThis fades it out and removes it. setOrientation sizes and rotates the
 * tracked popup, and each new custom popup gets the last stored orientation.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.androidapp.cameraaddon.arfun.ARfunApp;
import com.velnenor.androidapp.cameraaddon.arfun.R;

import java.lang.ref.WeakReference;

/**
 * Error Dialog
 */
public class ErrorDialog {

    /**
     * Supplies strings, the inflater and animations, and is finished when a DESTROY alert's OK is
     * pressed.
     */
    private Activity mActivity;
    /**
     * No-op listener used when the caller gives none, so mListener can be called without a null
     * check.
     */
    private OnCloseDialogListener mDummyListener = new OnCloseDialogListener() {
        @Override
        public void onAccept() {
            // Nop

        }

        @Override
        public void onClose() {
            // Nop

        }
    };
    private OnCloseDialogListener mListener = null;

    /** Type NORMAL */
    public static final int TYPE_NORMAL = 0;
    /** Type DESTROY */
    public static final int TYPE_DESTROY = 1;
    /** Type GUIDE */
    public static final int TYPE_GUIDE = 2;
    /** Type CUSTOM */
    public static final int TYPE_CUSTOM = 3;
    /** Type TERMS */
    public static final int TYPE_TERMS = 4;
    /** Type TERMS REDISP */
    public static final int TYPE_TERMS_REDISP = 5;
    /** Type UNSET */
    public static final int TYPE_UNSET = -1;
    /**
     * Looked up from ARfunApp.getActivity(), not from the passed activity; a custom popup replaces
     * all of its children.
     */
    private ViewGroup mParent;
    private View mPopup;
    /**
     * Weak reference to the latest custom popup, shared by all instances; it is empty when none
     * was shown or after closeThis clears it.
     */
    private static WeakReference<View> sPopup = new WeakReference<View>(null);
    /**
     * Read when buttons are clicked, not when they are built, so a later dialog changes how an
     * earlier dialog's buttons behave.
     */
    private static int sType;

    /** Listener for dialog */
    public static interface OnCloseDialogListener {
        /**
         * Called on every close through the popup's button, and alone for button2 or close().
         */
        public void onClose();

        /**
         * Called before onClose, and only when the popup's tag is still "accepted".
         */
        public void onAccept();
    }

    /**
     * Constructor
     * 
     * @param activity
     *            Activity
     * @param titleId
     *            title string id
     * @param textId
     *            text string id
     * @param type
     *            type
     */
    public ErrorDialog(Activity activity, int titleId, int textId, int type) {
        // Uses the no-op listener, so only the dialog itself reacts to its buttons.
        showDialog(activity, titleId, textId, type, mDummyListener);
    }

    /**
     * Constructor
     * 
     * @param activity
     *            Activity
     * @param titleId
     *            title string id
     * @param textId
     *            text string id
     * @param type
     *            type
     * @param listener
     *            listener
     */
    public ErrorDialog(Activity activity, int titleId, int textId, int type,
            OnCloseDialogListener listener) {
        showDialog(activity, titleId, textId, type, listener);

    }

    /**
     * Constructor
     * 
     * @param activity
     *            Activity
     * @param title
     *            title
     * @param text
     *            text
     * @param type
     *            type
     */
    public ErrorDialog(Activity activity, String title, String text, int type) {
        // Always shows an AlertDialog whatever the type; the type only lands in sType, so
        // TYPE_DESTROY still finishes the activity on OK.
        mListener = mDummyListener;
        mActivity = activity;
        setType(type);
        mParent = (ViewGroup) ARfunApp.getActivity()
                .findViewById(R.id.popup_container);
        showNormal(title, text);

    }

    /**
     * Show dialog
     * 
     * @param activity
     *            activity
     * @param titleId
     *            title id
     * @param textId
     *            text id
     * @param type
     *            type
     * @param listener
     *            listener
     */
    private void showDialog(Activity activity, int titleId, int textId, int type,
            OnCloseDialogListener listener) {
        // Fields are set before showing because showCustomDialog reads mActivity, mParent and
        // sType.
        mListener = listener;
        mActivity = activity;
        setType(type);
        mParent = (ViewGroup) ARfunApp.getActivity()
                .findViewById(R.id.popup_container);
        // For the custom types textId is a layout resource and titleId is ignored.
        switch (type) {
            case TYPE_GUIDE:
                showCustomDialog(textId);
                break;

            case TYPE_CUSTOM:
                showCustomDialog(textId);
                break;

            // Both show the same alert; only the OK handler tells them apart through sType.
            case TYPE_DESTROY:
            case TYPE_NORMAL:
                showNormal(mActivity.getString(titleId),
                        mActivity.getString(textId));
                break;
            // The accept button starts disabled and is only enabled while the consent checkbox is
            // checked.
            case TYPE_TERMS:
                showCustomDialog(textId);
                mPopup.findViewById(R.id.dataChargeText).setVisibility(
                        Util.isShowAdviceCharge() ? View.VISIBLE : View.GONE);
                mPopup.findViewById(R.id.button).setEnabled(false);
                TextView view = (TextView) mPopup
                        .findViewById(R.id.termsCheckBoxText);
                view.setMovementMethod(LinkMovementMethod.getInstance());
                // Without the charge advice the consent text is replaced by the variant that omits
                // it.
                if (!Util.isShowAdviceCharge()) {
                    view.setText(R.string.disclaimerTermsAndPrivacyConsent2);
                }

                // Tapping the text toggles the separate checkbox and syncs the button with its new
                // state.
                mPopup.findViewById(R.id.termsCheckBoxText).setOnClickListener(
                        new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                CheckBox chkBox = (CheckBox) mPopup
                                        .findViewById(R.id.termsCheckBox);
                                chkBox.setChecked(!chkBox.isChecked());
                                mPopup.findViewById(R.id.button).setEnabled(
                                        chkBox.isChecked());
                            }
                        });

                break;
            // No checkbox gating here, so the accept button keeps its layout state.
            case TYPE_TERMS_REDISP:
                showCustomDialog(textId);

                mPopup.findViewById(R.id.dataChargeText).setVisibility(
                        Util.isShowAdviceCharge() ? View.VISIBLE : View.GONE);

                TextView termsText = (TextView) mPopup
                        .findViewById(R.id.termsCheckBox);
                termsText.setMovementMethod(LinkMovementMethod.getInstance());
                if (!Util.isShowAdviceCharge()) {
                    termsText.setText(R.string.disclaimerTermsAndPrivacyConsent2);
                }

                break;
            // Unknown types show nothing but have still overwritten sType and mParent.
            default:
                break;
        }
    }

    /**
     * sType is static, so only one dialog type is tracked at a time; a newer dialog overwrites it.
     */
    private static void setType(int type) {
        sType = type;
    }

    private void showCustomDialog(int layoutId) {
        Util.debugLog("Show dialog");
        // Inflated without a root; the layout's root must be a RelativeLayout for the cast below.
        mPopup = mActivity.getLayoutInflater().inflate(layoutId, null);
        // Clears whatever the container held, so only one custom popup is ever shown in it.
        mParent.removeAllViews();
        mParent.addView((RelativeLayout) mPopup);

        Animation animation = AnimationUtils.loadAnimation(mActivity,
                R.anim.dialog_fade_in);
        mParent.startAnimation(animation);

        // Default tag; close() switches it to "cancelled" before clicking so onAccept is skipped.
        mPopup.setTag("accepted");
        mPopup.findViewById(R.id.button).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Listener callbacks run before closeThis, so a dialog they open is
                        // already tracked when closeThis checks sPopup.
                        if (mPopup.getTag().equals("accepted")) {
                            mListener.onAccept();
                        }
                        mListener.onClose();
                        closeThis();
                    }
                });

        // sType was just set by the caller, so this tests the type of the dialog being built.
        if (sType == TYPE_TERMS) {
            mPopup.findViewById(R.id.button2).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mListener.onClose();
                            closeThis();
                        }
                    });
            // Direct taps on the checkbox update the button after the checkbox has toggled itself.
            mPopup.findViewById(R.id.termsCheckBox).setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!(v instanceof CheckBox)) {
                                return;
                            }

                            CheckBox chkBox = (CheckBox) v;
                            mPopup.findViewById(R.id.button).setEnabled(
                                    chkBox.isChecked());

                        }
                    });
        }
        // Tracks this popup before applying the orientation, since setOrientation only sizes the
        // popup in sPopup.
        setPopup(mPopup);
        setOrientation(ErrorDialog.sCurrentOrientation);
    }

    private static void setPopup(View popup) {
        sPopup = new WeakReference<View>(popup);
    }

    private void closeThis() {
        Util.debugLog("Close dialog");
        // A dialog that a callback opened has replaced this popup and keeps the container.
        if (sPopup.get() != mPopup) {
            return;
        }
        // Cleared before the fade starts, so isVisible turns false and close() cannot click again
        // during the animation.
        sPopup.clear();
        setType(TYPE_UNSET);
        // The fade runs on the container, not on the popup itself.
        Animation animation = AnimationUtils.loadAnimation(mActivity,
                R.anim.dialog_fade_out);
        animation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Nop
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Nop
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Wait for finish drawing, then remove the popup
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        ((ViewGroup) mPopup).removeAllViews();
                        // Only detaches when still attached, for example when forceClose has not
                        // already removed it.
                        if (mPopup.getParent() != null) {
                            ((ViewGroup) mPopup.getParent())
                                    .removeView(mPopup);
                        }
                    }
                });
            }
        });

        mParent.startAnimation(animation);
        // Removing the listener makes further taps during the fade-out do nothing.
        mPopup.findViewById(R.id.button).setOnClickListener(null);
    }

    /**
     * Stays -1 until setOrientation is called; any value other than ORIENTATION_PORTRAIT takes the
     * landscape branch.
     */
    private static int sCurrentOrientation = -1;

    
    /**
     * Stores the orientation even when no popup is tracked, so the next custom popup uses it.
     */
    public static void setOrientation(int orientation) {
        sCurrentOrientation = orientation;
        View popup = sPopup.get();
        if( popup != null) {
            // GUIDE type needs its layout to switch orientation.
            LinearLayout layout = (LinearLayout) popup.findViewById(R.id.layout);
            // Returning here keeps the later layout.setOrientation calls from running on a missing
            // layout.
            if(sType == TYPE_GUIDE && layout == null) {
                return;
            }

            // Portrait example with dpToPx(n) == n and size 1000 by 600: x = 600 - 40 = 560,
            // capped to 480; y = 1000 - 120 = 880, capped to 600, to 480 for GUIDE or to 400 for
            // terms.
            Point size = Util.getScreenSize();
            Point dlgSize = new Point();
            if (sCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                // If portrate, make longer widthSize as height.
                dlgSize.x = size.y - Util.dpToPx(20) * 2;
                dlgSize.y = size.x - Util.dpToPx(60) * 2;
                if(dlgSize.x > Util.dpToPx(480)) {
                    dlgSize.x = Util.dpToPx(480);
                }
                if (sType == TYPE_GUIDE && dlgSize.y > Util.dpToPx(480)) {
                    dlgSize.y = Util.dpToPx(480);
                }
                if(sType != TYPE_GUIDE && dlgSize.y > Util.dpToPx(600)) {
                    dlgSize.y = Util.dpToPx(600);
                }
                // Terms dialogs use a lower maximum height.
                if(sType == TYPE_TERMS || sType == TYPE_TERMS_REDISP) {
                    if(dlgSize.y > Util.dpToPx(400)) {
                        dlgSize.y = Util.dpToPx(400);
                    }
                }
            } else {
                // Landscape example with the same size: x = 1000 - 160 = 840, capped to 640; y =
                // 600 - 20 = 580, capped to 480, or to 340 for GUIDE.
                dlgSize.x = size.x - Util.dpToPx(80) * 2;
                dlgSize.y = size.y - Util.dpToPx(10) * 2;
                if(dlgSize.x > Util.dpToPx(640)) {
                    dlgSize.x = Util.dpToPx(640);
                }
                if (sType == TYPE_GUIDE && dlgSize.y > Util.dpToPx(340)) {
                    dlgSize.y = Util.dpToPx(340);
                }
                if(sType != TYPE_GUIDE && dlgSize.y > Util.dpToPx(480)) {
                    dlgSize.y = Util.dpToPx(480);
                }
            }
            // Centered FrameLayout parameters, so the popup is expected to sit in a FrameLayout.
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(dlgSize.x, dlgSize.y,
                    Gravity.CENTER);

            popup.setLayoutParams(param);
            if (sCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                // Width and height were taken from the swapped screen sides, so after the 270
                // degree turn the dialog fits the portrait screen.
                popup.setRotation(270);
                if (sType == TYPE_GUIDE) {
                    layout.setOrientation(LinearLayout.VERTICAL);
                }
            } else {
                popup.setRotation(0);
                if (sType == TYPE_GUIDE) {
                    layout.setOrientation(LinearLayout.HORIZONTAL);
                }
            }
        }
    }

    /**
     * The AlertDialog is not tracked in sPopup, so close, forceClose, isVisible and setOrientation
     * do not affect it.
     */
    private void showNormal(String title, String text) {
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        alert.setTitle(title).setMessage(text)
                .setPositiveButton(mActivity.getString(R.string.error_dialog_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                // sType is read at click time, so a custom dialog shown after this
                                // alert changes whether OK finishes the activity.
                                if (sType == TYPE_DESTROY) {
                                    mActivity.finish();
                                }
                            }
                        })
                .show();

    }
    /**
     * Close dialog if exists
     * 
     * @return whether did close
     */
    public static boolean close() {
        // True whenever a custom popup is tracked, even if it has no button to click.
        boolean res = true;
        View popup = sPopup.get();
        if (popup == null) {
            res = false;
        } else {
            // Clicking through the button runs onClose and closeThis but skips onAccept because of
            // this tag.
            popup.setTag("cancelled");
            View button = popup.findViewById(R.id.button);
            if( button != null ) {
                button.callOnClick();
            }
        }
        return res;
    }
    
    /**
     * Close dialog if exists
     */
    public static void forceClose() {
        // Removes the popup at once, without animation or listener callbacks, and leaves sPopup as
        // it is.
        View popup = sPopup.get();
        if (popup != null) {
            if (popup.getParent() != null) {
                ((ViewGroup) popup.getParent()).removeView(popup);
                View button = popup.findViewById(R.id.button);
                if( button != null ) {
                    button.findViewById(R.id.button).setOnClickListener(null);
                }
                sType = TYPE_UNSET;
            }
        }
    }

    /**
     * Check if ErrorDialog is show
     * 
     * @return whether ErrorDialog is show
     */
    public static boolean isVisible() {
        // True until closeThis clears sPopup at the start of the fade-out.
        View popup = sPopup.get();
        return (popup != null);
    }

}
