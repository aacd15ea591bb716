/*
 * Robolectric tests for ScreenshotActivity's permission and consent flow and for its saved-shot
 * notification. The activity first needs WRITE_EXTERNAL_STORAGE. It asks for that with request
 * code 1002, or, when a rationale is due, shows an explanation dialog that leads to the app's
 * settings page. Only after storage is granted does it start the screen-capture consent request
 * with code 1001. The tests call onRequestPermissionsResult, onActivityResult and onResume by hand
 * and read the started intents back from the shadow activity.
 */
package torretec.trieu.assistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotActivityTest {
    private Application app;

    @Before
    public void setUp() {
        // Each test starts from a fresh application.
        app = Host.reset();
        // As on a device, the public folders stand in the shared storage's root.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    /**
     * Pops every intent started for a result and counts those with code 1001; because it drains
     * the queue, each call counts only starts since the previous call.
     */
    private static int consentRequests(ScreenshotActivity activity) {
        int count = 0;
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (next.requestCode == 1001) count++;
        }
        return count;
    }

    @Test
    public void withStorageItAsksForScreenCaptureConsentOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<ScreenshotActivity> controller = Robolectric.buildActivity(ScreenshotActivity.class).setup();
        ScreenshotActivity activity = controller.get();
        // Pausing and resuming must not start a second consent request.
        controller.pause().resume();
        assertEquals(1, consentRequests(activity));
        // Shots go to DCIM under the shared storage root set in setUp.
        assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM).getPath(), activity.saveDirectory);

        // Refused consent captures nothing and closes the screen.
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, new Intent());
        assertTrue(activity.isFinishing());

        // Granted consent with no frame yet saves nothing, but still releases the projection.
        activity = Robolectric.buildActivity(ScreenshotActivity.class).setup().get();
        // Every IMediaProjection call on the proxy returns null, so no real capture session exists
        // and no frame arrives.
        activity.mediaProjection = new MediaProjection(activity, (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> null));
        activity.mediaProjection.registerCallback(new MediaProjection.Callback() {}, null);
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent());
        // Advances the clock 600 ms so delayed main-thread work runs before the release is
        // checked.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertNull(activity.mediaProjection);
        assertFalse(activity.isCapturing);
    }

    @Test
    public void withoutStorageItAsksForItOrExplainsWhyFirst() {
        ScreenshotActivity activity = Robolectric.buildActivity(ScreenshotActivity.class).setup().get();
        // Without storage, setup asks for it at once with code 1002 and starts no consent request.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1002, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertEquals(0, consentRequests(activity));
        // A refusal starts nothing; a later grant goes straight to one consent request.
        activity.onRequestPermissionsResult(1002, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, consentRequests(activity));
        activity.onRequestPermissionsResult(1002, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, consentRequests(activity));

        // With a rationale due, the activity explains first instead of requesting directly.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        activity = Robolectric.buildActivity(ScreenshotActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.main_permission_require_storage), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button opens the app's details page for a result under the same code 1002
        // as the permission request.
        ShadowActivity.IntentForResult details = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1002, details.requestCode);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.intent.getAction());
        assertEquals("package:" + app.getPackageName(), details.intent.getDataString());

        // Back from the settings screen with the permission: consent is asked for.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Code 1002 with null data is accepted; with storage now held, the consent request
        // follows.
        activity.onActivityResult(1002, Activity.RESULT_OK, null);
        assertEquals(1, consentRequests(activity));

        activity = Robolectric.buildActivity(ScreenshotActivity.class).setup().get();
        // Storage is held at setup, then withdrawn; onResume checks again and, with the rationale
        // flag still set, shows the explanation dialog.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onResume();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Refusing the explanation closes the screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theSavedShotIsAnnouncedWithANotificationThatOpensItThroughTheProvider() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ScreenshotActivity activity = Robolectric.buildActivity(ScreenshotActivity.class).setup().get();
        File shot = new File(activity.saveDirectory, "Capture_test.jpeg");
        // The provider maps the DCIM folder to the dcim path segment, so the file is shared as a
        // content URI rather than a file path.
        Uri uri = FileProvider.getUriForFile(activity, "com.example.assistant.provider", shot);
        assertEquals("content://com.example.assistant.provider/dcim/Capture_test.jpeg", uri.toString());
        activity.showSavedNotification(uri);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under id 10001 on channel "Screenshot_id".
        Notification notification = shadowOf(nm).getNotification(10001);
        assertEquals("Screenshot", shadowOf(notification).getContentTitle());
        assertEquals("Screenshot_id", notification.getChannelId());
        Intent view = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData());
        // The read grant lets the viewing app open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Only one notification is posted; id 10002 stays empty.
        assertNull(shadowOf(nm).getNotification(10002));
    }
}
