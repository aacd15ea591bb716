/*
 * Robolectric tests for the broadcast receivers and for the permission prompt screen.
 * AdminReceiver is handed admin intents directly, and its toasts and disable warning are read
 * back. BootCompleteReceiver is checked against the stored PREFS_FLOAT_BUTTON switch and against
 * whether TouchService already runs, with the start delay measured on the paused main looper.
 * PermissionActivity is started with an action string naming one permission. The tests either
 * answer its dialog and inspect the settings intent it starts, or confirm it closes at once when
 * the permission is already held.
 */
package torretec.trieu.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import app.support.PrefsStore;

@RunWith(RobolectricTestRunner.class)
public class ReceiversAndPermissionTest {
    private Application app;

    @Before
    public void setUp() {
        // Each test gets a fresh application, used as the receivers' context and for string
        // lookups.
        app = Host.reset();
    }

    @Test
    public void adminReceiverAnnouncesEachChange() {
        AdminReceiver receiver = new AdminReceiver();
        receiver.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        // Each toast is the string resource prefixed with "Assistant: ".
        assertEquals("Assistant: " + app.getString(R.string.thank_for_permission_admin), ShadowToast.getTextOfLatestToast());
        receiver.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
        assertEquals("Assistant: " + app.getString(R.string.turn_off_permission), ShadowToast.getTextOfLatestToast());
        // onDisableRequested returns the warning the system shows before the admin is turned off.
        assertEquals(app.getString(R.string.popup_deny_permission), receiver.onDisableRequested(app, new Intent()).toString());
    }

    @Test
    public void bootStartsTheButtonOnlyWhenItWasSwitchedOnAndIsNotRunning() {
        BootCompleteReceiver receiver = new BootCompleteReceiver();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // With PREFS_FLOAT_BUTTON never set, even a full second of idle time starts nothing.
        receiver.onReceive(app, boot);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedService());

        PrefsStore.getInstance(app).put("PREFS_FLOAT_BUTTON", true);
        // Both the locked and the normal boot broadcast arrive, yet only one start results.
        receiver.onReceive(app, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        receiver.onReceive(app, boot);
        // The start is delayed: nothing by 199 ms, and the service starts at exactly 200 ms.
        ShadowLooper.idleMainLooper(199, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(app).getNextStartedService());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(TouchService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A second poll returns null, so the two broadcasts produced a single start.
        assertNull(shadowOf(app).getNextStartedService());

        // Once TouchService counts as running, a boot starts nothing even though the switch is
        // still on.
        Host.running(app, TouchService.class);
        receiver.onReceive(app, boot);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedService());
    }

    private static PermissionActivity start(String action) {
        // setup() takes the activity through create, start and resume, with the permission name as
        // the intent's action.
        return Robolectric.buildActivity(PermissionActivity.class, new Intent(action)).setup().get();
    }

    /** Starts PermissionActivity for the action, checks its dialog and answers it. */
    private static PermissionActivity answer(String action, int message, int which) {
        PermissionActivity activity = start(action);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog cannot be cancelled, so a button is the only way out.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(RuntimeEnvironment.getApplication().getString(message),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The activity stays open while the dialog shows and finishes after either button, whether
        // or not settings are opened.
        assertFalse(activity.isFinishing());
        dialog.getButton(which).performClick();
        // Runs the click's posted work so dismissal and finish take effect before the checks.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void permissionActivityAsksForEachMissingPermission() {
        PermissionActivity activity = answer("DeviceAdmin", R.string.permission_admin_content, DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, intent.getAction());
        // The intent names AdminReceiver as the admin component and reuses the dialog text as the
        // explanation the system shows.
        assertEquals(new ComponentName(app, AdminReceiver.class), intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(app.getString(R.string.permission_admin_content), intent.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));

        activity = answer("DeviceAdmin", R.string.permission_admin_content, DialogInterface.BUTTON_NEGATIVE);
        // Declining starts nothing; answer already checked that the activity finished.
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity = answer("NotificationPolicyAccess", R.string.permission_notification_policy, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED makes write-settings count as not granted, so the activity asks for it.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        activity = answer("WriteSettings", R.string.permission_write_setting, DialogInterface.BUTTON_POSITIVE);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.getAction());
        // The data URI points the settings page at this package.
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
    }

    @Test
    public void permissionActivityClosesAtOnceWhenNothingIsMissing() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // All three permissions are reported as held here: an active admin, policy access and an
        // allowed write-settings op.
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Besides the three known actions, an empty and an unrecognised action must also close at
        // once with no dialog.
        for (String action : new String[]{"DeviceAdmin", "NotificationPolicyAccess", "WriteSettings", "", "Unknown"}) {
            PermissionActivity activity = start(action);
            assertTrue(action, activity.isFinishing());
            assertNull(ShadowDialog.getLatestDialog());
        }
    }
}
