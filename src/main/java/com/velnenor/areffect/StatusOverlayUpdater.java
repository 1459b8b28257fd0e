/*
 * Shows capture statistics in a TextView from a main-thread handler. A message with what 1 carries
 * the draw-frame count in arg1, the rate base in arg2 and the updater in obj; the handler asks the
 * core for the camera-frame count and state and writes "camera:N draw:N state:N". Each rate is
 * count * 1000 / base, so 30 frames with a base of 1000 shows 30, and a base of 0 throws
 * ArithmeticException.
 */
package com.velnenor.areffect;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

@SuppressLint("HandlerLeak")
final class StatusOverlayUpdater
{
    /**
     * A single static handler serves every updater, which is why each message must carry its
     * updater in obj.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                int numDrawFrame = msg.arg1;
                int fpsBase = msg.arg2;
                StatusOverlayUpdater updater = (StatusOverlayUpdater)msg.obj;
                int numCameraFrame = updater.core.getCameraFrameCount();
                int coreState = updater.core.getState();

                // Reuses one builder per updater instead of allocating a new string for each
                // update.
                updater.textBuilder.setLength(0);
                updater.textBuilder.append("camera:");
                updater.textBuilder.append(numCameraFrame * 1000 / fpsBase);
                updater.textBuilder.append(" draw:");
                updater.textBuilder.append(numDrawFrame * 1000 / fpsBase);
                updater.textBuilder.append(" state:");
                updater.textBuilder.append(coreState);

                updater.statusView.setText(updater.textBuilder);
            } else {
                super.handleMessage(msg);
            }
        }
    };

    private TextView statusView;
    private CoreImpl core;
    private StringBuilder textBuilder;
}
