/*
 * Checks one special permission chosen by the intent action, DeviceAdmin, NotificationPolicyAccess
 * or WriteSettings, and asks for it when it is missing. A missing permission gets a dialog that
 * cannot be cancelled: Allow opens the matching system screen and No does not, and either way the
 * activity ends with finishAndRemoveTask. If the permission is already held, or the action is
 * empty or unknown, the activity finishes at once, so it never stays open without a dialog.
 */
package torretec.trieu.assistant;

import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class PermissionActivity extends AppCompatActivity {
    /**
     * Set in onCreate; the dialog listeners use it as their Context.
     */
    public PermissionActivity activity;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;

        // The translucent flag is cleared and system bar drawing enabled because setStatusBarColor
        // takes effect only with both, which leaves the bar transparent.
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));

        Intent intent = getIntent();
        String action = intent.getAction();
        // Guards the String switch, which throws NullPointerException on a null action; a null or
        // empty action falls through to the finish at the end.
        if (!TextUtils.isEmpty(action)) {
            AlertDialog.Builder builder;
            switch (action) {
                case "DeviceAdmin":
                    ComponentName cn = new ComponentName(activity, AdminReceiver.class);
                    DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
                    // When the app is already an active admin, break leads straight to the finish.
                    if (!dpm.isAdminActive(cn)) {
                        builder = new AlertDialog.Builder(activity);
                        builder.setMessage(R.string.permission_admin_content);
                        builder.setCancelable(false);
                        // Both listeners dismiss the dialog and remove the task. Only the
                        // positive one first opens the system request screen.
                        builder.setNegativeButton(R.string.text_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finishAndRemoveTask();
                            }
                        });
                        builder.setPositiveButton(R.string.text_allow, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // The system admin screen gets this app's receiver, and the text
                                // the dialog showed serves again as its explanation.
                                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                                        new ComponentName(activity, AdminReceiver.class));
                                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                                        activity.getString(R.string.permission_admin_content));
                                startActivity(intent);

                                finishAndRemoveTask();
                            }
                        });
                        builder.create().show();
                        // Returning keeps the activity open while the dialog waits, since the
                        // listeners end it later; each case below returns the same way.
                        return;
                    }
                    break;
                case "NotificationPolicyAccess":
                    NotificationManager nm = (NotificationManager) activity.getSystemService(NOTIFICATION_SERVICE);
                    // Checks whether the app has been granted Do Not Disturb access.
                    if (!nm.isNotificationPolicyAccessGranted()) {
                        builder = new AlertDialog.Builder(activity);
                        builder.setMessage(R.string.permission_notification_policy);
                        builder.setCancelable(false);
                        builder.setNegativeButton(R.string.text_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finishAndRemoveTask();
                            }
                        });
                        builder.setPositiveButton(R.string.text_allow, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // This settings list takes no package URI, unlike the
                                // write-settings case below.
                                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                                startActivity(intent);

                                finishAndRemoveTask();
                            }
                        });
                        builder.create().show();
                        return;
                    }
                    break;
                case "WriteSettings":
                    // Checks whether the app may change system settings.
                    if (!Settings.System.canWrite(activity)) {
                        builder = new AlertDialog.Builder(activity);
                        builder.setMessage(R.string.permission_write_setting);
                        builder.setCancelable(false);
                        builder.setNegativeButton(R.string.text_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finishAndRemoveTask();
                            }
                        });
                        builder.setPositiveButton(R.string.text_allow, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                String packageName = activity.getPackageName();
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens this app's own entry in the settings list.
                                intent.setData(Uri.parse("package:" + packageName));
                                startActivity(intent);

                                finishAndRemoveTask();
                            }
                        });
                        builder.create().show();
                        return;
                    }
                    break;
            }
        }

        // Reached when the action is empty, unknown, or its permission is already granted.
        finishAndRemoveTask();
    }
}
