/*
 * Builds an alert that reports missing permissions and closes the host activity. newInstance
 * resolves four strings by resource name from the given context's package and stores them with the
 * dialog type in the fragment arguments, which are kept when the fragment is recreated. Only type
 * 1 produces a dialog; the uninstall button opens the system uninstall screen for the host app,
 * and every exit path finishes the activity.
 */
package com.velnenor.areffect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

/**
 * Dialog that shows when permissions are missing.
 */
class PermissionErrorDialog extends DialogFragment {
    /**
     * getIdentifier returns 0 for a missing name, and getString then throws
     * Resources.NotFoundException, so all four strings must exist in the app's resources.
     */
    public static PermissionErrorDialog newInstance(int type, Context context) {
        String packageName = context.getPackageName();
        Resources resources = context.getResources();
        String title = resources.getString(resources.getIdentifier("error_permission_not_granted_dialog_title",
                "string", packageName));
        String text = resources.getString(resources.getIdentifier("error_permission_not_granted_dialog_text",
                "string", packageName));
        String cancel = resources.getString(resources.getIdentifier("error_permission_not_granted_dialog_cancel",
                "string", packageName));
        String uninstall = resources.getString(resources.getIdentifier("error_permission_not_granted_dialog_uninstall",
                "string", packageName));

        PermissionErrorDialog f = new PermissionErrorDialog();
        Bundle args = new Bundle();
        // These keys must match the ones read back in onCreateDialog and buildDialog, including
        // the spelling of "dbtnuniinstall".
        args.putInt("dtype", type);
        args.putString("dtitle", title);
        args.putString("dtext", text);
        args.putString("dbtncancel", cancel);
        args.putString("dbtnuniinstall", uninstall);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCancel(DialogInterface d) {
        // Dismissing the dialog with back or an outside tap also closes the host activity.
        getActivity().finish();
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Any type other than 1 returns null, so no alert is built.
        return getArguments().getInt("dtype") == 1 ? buildDialog() : null;
    }

    private Dialog buildDialog() {
        String title = getArguments().getString("dtitle");
        String text = getArguments().getString("dtext");
        String cancel = getArguments().getString("dbtncancel");
        String uninstall = getArguments().getString("dbtnuniinstall");

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(uninstall, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // The package: URI names the hosting app itself, so the system asks to
                        // uninstall this app.
                        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE,
                            Uri.parse("package:" + getActivity().getPackageName()));
                        getActivity().startActivity(intent);
                        getActivity().finish();
                    }
                })
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        getActivity().finish();
                    }
                }).create();
    }
}
