/*
 * Dialog button listener that stores the int 100 under PREFS_NOTIFY_ADMIN in the shared
 * PrefsStore, built from the activity's activity field, then dismisses the dialog.
 */
package app.support;

import android.content.DialogInterface;

import torretec.trieu.assistant.MainActivity;

public final class AdminNotifyListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public AdminNotifyListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PrefsStore.getInstance(activity.activity).put("PREFS_NOTIFY_ADMIN", 100);
        dialog.dismiss();
    }
}
