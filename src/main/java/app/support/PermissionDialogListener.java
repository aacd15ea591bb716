/*
 * Dialog button listener that dismisses the dialog and then opens the system settings screen
 * matching its request code. startActivityForResult hands the same code back to the activity when
 * the user returns. Any other code only dismisses.
 */
package app.support;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.util.Objects;

import torretec.trieu.assistant.MainActivity;

public final class PermissionDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int requestCode;

    public PermissionDialogListener(MainActivity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Objects.requireNonNull(activity);
        dialog.dismiss();
        // 15601 asks for the overlay permission, 15602 for the accessibility service
        if (requestCode != 15601) {
            if (requestCode != 15602) {
                return;
            }
            activity.startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), requestCode);
            return;
        }
        // The package: URI opens the overlay setting for this app directly instead of a list of
        // all apps.
        activity.startActivityForResult(
                new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName())),
                requestCode);
    }
}
