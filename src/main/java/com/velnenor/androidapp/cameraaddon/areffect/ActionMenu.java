/*
 * Shows and hides a popup menu that is inflated once and reused: showMenu puts it into a given
 * FrameLayout with a fade-in, and close fades it out and then removes it. Each button click closes
 * the menu and reports an integer index to the listener. Four text fields set the doodle pen
 * through KmyRender as they are edited. mClosing is shared by the click handlers, close,
 * forceClose and isVisible; it marks a fade-out in progress so that clicks during it are ignored.
 * setOrientation rotates and shifts the inner panel.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.drararel.kmy.KmyRender;
import com.velnenor.androidapp.cameraaddon.arfun.R;

public class ActionMenu {
    public interface OnMenuActionListener {
        void onBeforeClose();

        void onClose();

        void onClickButton(int which);
    }

    private MainActivity mContext;
    OnMenuActionListener mListener;
    private ViewGroup mPopup;
    private LinearLayout mLayout;
    /**
     * Container from the last showMenu call; close and forceClose remove the popup from it.
     */
    private FrameLayout mParent;
    /**
     * Starts as landscape, so a first setOrientation call with landscape changes nothing.
     */
    private int mNowOrientation = Configuration.ORIENTATION_LANDSCAPE;
    /**
     * True from the start of a fade-out in close until the popup is removed, showMenu runs again
     * or forceClose runs; every click handler checks it.
     */
    private boolean mClosing;

    public ActionMenu(MainActivity context, OnMenuActionListener listener) {
        mContext = context;
        mPopup = createPopup();
        // The first child of the inflated root is the panel that is animated, rotated and given
        // margins; the root itself is what is added to the parent.
        mLayout = (LinearLayout) mPopup.getChildAt(0);
        mListener = listener;
    }

    public void showMenu(final FrameLayout parent) {
        mClosing = false;
        mParent = parent;
        // All existing children are removed first, so the popup is the parent's only child.
        // Resetting mClosing lets a menu shown again during a fade-out accept clicks.
        mParent.removeAllViews();
        mParent.addView(mPopup);
        Animation anim = AnimationUtils.loadAnimation(mContext,
                R.anim.dialog_fade_in);
        mLayout.startAnimation(anim);
    }

    private ViewGroup createPopup() {
        LayoutInflater li = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewGroup layout = (ViewGroup) li.inflate(R.layout.proto_menu,
                null, false);

        // A click on the root outside the buttons closes the menu without calling onClickButton.
        layout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!mClosing) {
                    close();
                }
            }
        });

        layout.findViewById(R.id.action_btn_01).setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        // close runs before the listener learns which button was pressed, so
                        // onBeforeClose comes before onClickButton when the popup is showing.
                        // Buttons 01 to 08 report 0 to 7, and the mode buttons report 10 to 12.
                        if (!mClosing) {
                            close();
                            mListener.onClickButton(0);
                        }
                    }
                });

        layout.findViewById(R.id.action_btn_02).setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        if (!mClosing) {
                            close();
                            mListener.onClickButton(1);
                        }
                    }
                });

        layout.findViewById(R.id.action_btn_03).setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        if (!mClosing) {
                            close();
                            mListener.onClickButton(2);
                        }
                    }
                });

        layout.findViewById(R.id.action_btn_04).setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        if (!mClosing) {
                            close();
                            mListener.onClickButton(3);
                        }
                    }
                });

        layout.findViewById(R.id.action_btn_05).setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        if (!mClosing) {
                            close();
                            mListener.onClickButton(4);
                        }
                    }
                });

        layout.findViewById(R.id.action_btn_06).setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        if (!mClosing) {
                            close();
                            mListener.onClickButton(5);
                        }
                    }
                });

        layout.findViewById(R.id.action_btn_07).setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        if (!mClosing) {
                            close();
                            mListener.onClickButton(6);
                        }
                    }
                });

        layout.findViewById(R.id.action_btn_08).setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        if (!mClosing) {
                            close();
                            mListener.onClickButton(7);
                        }
                    }
                });

        layout.findViewById(R.id.mode_btn_01).setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        if (!mClosing) {
                            close();
                            mListener.onClickButton(10);
                        }
                    }
                });

        layout.findViewById(R.id.mode_btn_02).setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        if (!mClosing) {
                            close();
                            mListener.onClickButton(11);
                        }
                    }
                });

        layout.findViewById(R.id.mode_btn_03).setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        if (!mClosing) {
                            close();
                            mListener.onClickButton(12);
                        }
                    }
                });

        // One watcher serves all four fields, so editing any one of them re-reads all four.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                setColor(layout);
            }
        };
        ((EditText) layout.findViewById(R.id.edit_r)).addTextChangedListener(watcher);
        ((EditText) layout.findViewById(R.id.edit_g)).addTextChangedListener(watcher);
        ((EditText) layout.findViewById(R.id.edit_b)).addTextChangedListener(watcher);
        ((EditText) layout.findViewById(R.id.edit_w)).addTextChangedListener(watcher);

        return layout;
    }

    protected void setColor(View layout) {
        try {
            // If any field does not parse as a float, the exception is caught and logged and the
            // pen keeps its last values. For example, fields holding 1, 0, 0 and 5 set the pen to
            // r=1, g=0, b=0, w=5.
            float r = Float.parseFloat(((EditText) layout.findViewById(R.id.edit_r)).getText().toString());
            float g = Float.parseFloat(((EditText) layout.findViewById(R.id.edit_g)).getText().toString());
            float b = Float.parseFloat(((EditText) layout.findViewById(R.id.edit_b)).getText().toString());
            float w = Float.parseFloat(((EditText) layout.findViewById(R.id.edit_w)).getText().toString());

            KmyRender.setDoodlePen(r, g, b, w);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    boolean close() {
        // Returns false with no side effects when the popup is not showing; true means a fade-out
        // was started.
        if (mPopup.isShown()) {
            mClosing = true;

            // onBeforeClose fires when the fade-out starts, and onClose only after the popup has
            // been removed.
            mListener.onBeforeClose();

            Animation anim = AnimationUtils.loadAnimation(mContext,
                    R.anim.dialog_fade_out);
            anim.setAnimationListener(new AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    // The Handler is bound to the current thread's looper, so removal and onClose
                    // run in a later message instead of inside the animation's end callback.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // If showMenu or forceClose cleared mClosing before this message runs,
                            // the popup is left as it is and onClose is not fired again.
                            if (!mClosing) {
                                return;
                            }
                            mParent.removeView(mPopup);
                            mClosing = false;
                            mListener.onClose();
                        }
                    });
                }
            });
            mLayout.startAnimation(anim);
            return true;
        } else {
            return false;
        }
    }

    public void setOrientation(int orientation) {
        if (mNowOrientation != orientation) {
            mNowOrientation = orientation;

            // Any orientation other than landscape, such as portrait, gets a 270 degree rotation
            // and a left margin of -85 dp; landscape gets 0 degrees and both margins 0.
            int rotation = 270;
            if (mNowOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                rotation = 0;
            }
            mLayout.setRotation(rotation);

            if (mNowOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                // The cast requires the panel to sit in a RelativeLayout in the inflated layout.
                RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams) mLayout.getLayoutParams();
                layoutParams.leftMargin = Util.dpToPx(0);
                layoutParams.bottomMargin = Util.dpToPx(0);
                mLayout.setLayoutParams(layoutParams);
            } else {
                RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams) mLayout.getLayoutParams();
                layoutParams.leftMargin = Util.dpToPx(-85);
                layoutParams.bottomMargin = Util.dpToPx(0);
                mLayout.setLayoutParams(layoutParams);
            }
        }
    }

    public boolean isVisible() {
        // Reports false during a fade-out, even though the popup is still on screen.
        return !mClosing && mPopup.isShown();
    }

    /**
     * Removes the popup immediately without animation, but still fires both callbacks in the same
     * order as close(), each once, also when a fade-out started by close() is still running.
     */
    public void forceClose() {
        // When the popup is not showing, no callback fires.
        if (mPopup.isShown()) {
            // A running fade-out has already told the listener, and its end is then skipped.
            if (!mClosing) {
                mListener.onBeforeClose();
            }
            // Unlike close, this removes every child of the parent, not only the popup, and
            // nothing is animated.
            mParent.removeAllViews();
            mClosing = false;
            mListener.onClose();
        }
    }
}
