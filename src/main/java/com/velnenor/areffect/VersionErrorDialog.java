/*
 * Shows the dialog for a missing or unusable AR Effect Engine, chosen by type: 1 for a
 * latest-version prompt, 2 for a wrongly signed application and 3 for a wrong version; any other
 * type yields no dialog. ReflectiveArEffectClient picks 1 when no engine is found, 2 when
 * signatures do not match and 3 when the core reports version 1. The version dialogs share
 * buildStoreDialog, which offers an update button only when the store link can be opened; every
 * button and a cancel finish the host activity.
 */
package com.velnenor.areffect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

/**
 * Version Error dialog.
 */
public class VersionErrorDialog extends DialogFragment {
    /**
     * Written only in onCreateDialog from the arguments bundle, so it is valid only after the
     * dialog has been created.
     */
    private int dialogType;

    public static VersionErrorDialog newInstance(int type) {
        VersionErrorDialog f = new VersionErrorDialog();
        Bundle args = new Bundle();
        args.putInt("dtype", type);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCancel(DialogInterface d) {
        getActivity().finish();
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialogType = getArguments().getInt("dtype");

        // Example: type 2 skips the first test, matches the second and builds the
        // false-application dialog.
        return dialogType == 1 ? buildLatestVersionDialog()
                : dialogType == 2 ? buildFalseApplicationDialog()
                : dialogType == 3 ? buildWrongVersionDialog()
                : null;
    }

    /**
     * Passes resource IDs rather than strings; the builder resolves them, and getIdentifier
     * returns 0 for a name that is missing.
     */
    private Dialog buildLatestVersionDialog() {
        String packageName = getActivity().getPackageName();
        Resources resources = getActivity().getResources();
        return buildStoreDialog(resources.getIdentifier("error_latest_version_dialog_title", "string", packageName),
                resources.getIdentifier("error_latest_version_dialog_text", "string", packageName),
                resources.getIdentifier("get_latest_version_dialog_cancel", "string", packageName),
                resources.getIdentifier("get_latest_version_dialog_update", "string", packageName));
    }

    /**
     * Differs from the latest-version dialog only in title and text; the cancel and update labels
     * are shared.
     */
    private Dialog buildWrongVersionDialog() {
        String packageName = getActivity().getPackageName();
        Resources resources = getActivity().getResources();
        return buildStoreDialog(resources.getIdentifier("error_wrong_version_dialog_title", "string", packageName),
                resources.getIdentifier("error_wrong_version_dialog_text", "string", packageName),
                resources.getIdentifier("get_latest_version_dialog_cancel", "string", packageName),
                resources.getIdentifier("get_latest_version_dialog_update", "string", packageName));
    }

    /**
     * Offers a single OK button that closes the host activity, with no way to continue.
     */
    private Dialog buildFalseApplicationDialog() {
        String packageName = getActivity().getPackageName();
        Resources resources = getActivity().getResources();
        int title = resources.getIdentifier("error_false_application_dialog_title", "string", packageName);
        int text = resources.getIdentifier("error_false_application_dialog_text", "string", packageName);
        int ok = resources.getIdentifier("error_false_application_dialog_ok", "string", packageName);

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        getActivity().finish();
                     }
                    }).create();
    }

    /**
     * The update button opens the store page for the engine package, and both buttons close the
     * host activity.
     */
    private Dialog buildStoreDialog(int title, int text, int cancel, int update) {
        final Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.velnenor.androidapp.cameraaddon.areffect"));
        // Limiting the intent to this one package makes resolveActivity below return null when
        // that app is not installed.
        intent.setPackage("com.android.vending");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
        .setTitle(title)
        .setMessage(text)
        .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                getActivity().finish();
            }
        });
        // Without a handler for the link, only the cancel button is shown.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            builder.setPositiveButton(update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    getActivity().startActivity(intent);
                    getActivity().finish();
                }
            });
        }

        return builder.create();
    }
}
