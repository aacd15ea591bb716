/*
 * Robolectric tests for TouchService, which shows a floating button and a tile menu in overlay
 * windows, and for AccessService, through which actions reach the system. setUp fills the
 * preference store that the service reads when it is created. grantBoth must run before a service
 * is built, and AccessService must be connected first wherever global actions are expected.
 * touch() turns screen coordinates into a window's own, and settle() waits for the snap-to-edge
 * timer to finish before positions are checked.
 */
package torretec.trieu.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.support.PrefsStore;

@RunWith(RobolectricTestRunner.class)
public class TouchServiceTest {
    private Application app;
    private PrefsStore prefs;

    @Before
    public void setUp() {
        app = Host.reset();
        prefs = PrefsStore.getInstance(app);
        // A 60 px button has a half width of 30, which is why touches aim 30 px in from its
        // corner.
        prefs.put("PREFS_FLOAT_BUTTON_SIZE", 60);
        prefs.put("PREFS_FLOAT_BUTTON_OPACITY", 200);
        prefs.put("PREFS_FLOAT_BUTTON_COLOR", 0xFFFFFF);
        // Gesture codes follow the action row order: 2 is Home, 3 Back, 4 Recents, 5 Notifications
        // and 6 Quick settings.
        prefs.put("PREFS_FLOAT_BUTTON_CLICK", 2);
        prefs.put("PREFS_FLOAT_BUTTON_DOUBLE_CLICK", 3);
        prefs.put("PREFS_FLOAT_BUTTON_LONG_CLICK", 4);
        prefs.put("PREFS_FLOAT_BUTTON_SWIPE_TO_LEFT", 5);
        prefs.put("PREFS_FLOAT_BUTTON_SWIPE_TO_RIGHT", 6);
        prefs.put("PREFS_MENU_NUMBER", 4);
        prefs.put("PREFS_MENU_OPACITY", 255);
        prefs.put("PREFS_MENU_COLOR", 0);
        // Stored without alpha; the menu test expects the text colour 0xFFFF0000, so the colour is
        // shown opaque.
        prefs.put("PREFS_ITEM_COLOR", 0xFF0000);
        // Tile i+1 gets actions[i], so tile 1 is Home (2), tile 2 Back (3), tile 3 Wi-Fi (9), tile
        // 4 sound mode (11), tile 5 rotate (12) and tile 7 Bluetooth (10).
        int[] actions = {2, 3, 9, 11, 12, 0, 10, 7, 8};
        for (int i = 0; i < 9; i++) prefs.put("PREFS_MENU_" + (i + 1) + "_ACTION", actions[i]);
    }

    private void grantBoth() {
        Host.grantAccessibility(app);
        // The service needs both grants; the no-permission test shows that the overlay grant alone
        // still gives START_NOT_STICKY.
        ShadowSettings.setCanDrawOverlays(true);
    }

    private static AccessService connectAccessibility() {
        AccessService service = Robolectric.setupService(AccessService.class);
        // Connecting sets AccessService.instance, which later tests show to be the route for
        // global actions.
        service.onServiceConnected();
        return service;
    }

    private List<View> windows() {
        // The shadow window manager lists each view added as a window, so windows() shows what the
        // service has put on screen.
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    /** Delivers a touch at x, y on the screen to a window's root view, in the window's own coordinates. */
    private static void touch(View window, long down, int action, float x, float y) {
        // The event is built in screen coordinates, with down as its shared down time so that a
        // gesture's events belong together.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        // The window sits at params.x, params.y on screen, so shifting by their negatives gives
        // coordinates inside its root view; at x 0, a touch at screen x 30 lands 30 px in.
        event.offsetLocation(-params.x, -params.y);
        window.dispatchTouchEvent(event);
    }

    /** Waits out SnapToEdgeTask on its timer's thread (its countdown, then its last step 10 ms on); WindowUpdateHandler applies the steps on the main thread. */
    private static void settle(TouchService service) throws InterruptedException {
        // Polls at most 100 times, 20 ms apart (about 2 s), while the snap countdown is still
        // running.
        for (int i = 0; i < 100 && service.snapTimeLeft > 0; i++) Thread.sleep(20);
        // The extra 50 ms covers the final step, which comes 10 ms after the countdown.
        Thread.sleep(50);
        // Runs the window updates the snap steps posted to the main thread.
        ShadowLooper.idleMainLooper();
    }

    private static String label(LinearLayout tile) {
        return ((TextView) tile.getChildAt(1)).getText().toString();
    }

    private static int icon(LinearLayout tile) {
        // Returns the resource id the tile icon's drawable was built from, so icons are compared
        // by resource and not by pixels.
        return shadowOf(((ImageView) tile.getChildAt(0)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startsInTheForegroundWithTheButtonAndTheHiddenMenu() {
        grantBoth();
        ServiceController<TouchService> controller = Robolectric.buildService(TouchService.class).create();
        TouchService service = controller.get();
        // 101 is the foreground notice; the no-permission notice uses 102.
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.text_title_assistant_button),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        assertTrue(windows().contains(service.buttonLayout));
        assertTrue(windows().contains(service.menuLayout));
        assertEquals(View.GONE, service.menuLayout.getVisibility());
        // The icon bitmap width follows PREFS_FLOAT_BUTTON_SIZE (60).
        assertEquals(60, ((BitmapDrawable) service.assistantButtonIcon.getDrawable()).getBitmap().getWidth());
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));

        controller.destroy();
        // Destroying the service removes both the button and the menu windows.
        assertTrue(windows().isEmpty());
    }

    @Test
    public void withoutPermissionsOnlyTheNoPermissionNoticeIsPosted() {
        TouchService service = Robolectric.buildService(TouchService.class).create().get();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.text_no_permission), shadowOf(shadowOf(nm).getNotification(102)).getContentTitle());
        assertTrue(windows().isEmpty());
        // An id of 0 means the service never went into the foreground.
        assertEquals(0, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(), 0, 1));

        // Overlay alone is not enough.
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(), 0, 1));
    }

    @Test
    public void gesturesRunTheirStoredActions() throws InterruptedException {
        grantBoth();
        AccessService access = connectAccessibility();
        TouchService service = Robolectric.setupService(TouchService.class);
        // Runs work the service posted at start before any touch is sent.
        ShadowLooper.idleMainLooper();
        View button = service.buttonLayout;
        List<Integer> performed = shadowOf(access).getGlobalActionsPerformed();
        // The button's centre, on the left edge halfway down.
        int y = service.buttonLayoutParams.y + 30;
        long t = SystemClock.uptimeMillis();
        // Single tap: its action, once the double-tap time is over.
        touch(button, t, MotionEvent.ACTION_DOWN, 30, y);
        // A 50 ms press stays well below a long press.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        touch(button, t, MotionEvent.ACTION_UP, 30, y);
        // The tap fires only after the double-tap window passes, so Home is checked after 350 ms,
        // not at release.
        ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS);
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_HOME), performed);
        // A one-second gap keeps the next tap from counting as the second tap of a double tap.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Double tap.
        t = SystemClock.uptimeMillis();
        touch(button, t, MotionEvent.ACTION_DOWN, 30, y);
        touch(button, t, MotionEvent.ACTION_UP, 30, y);
        // The second tap comes 100 ms later, within the double-tap window, so the pair gives Back
        // and not two Homes.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        t = SystemClock.uptimeMillis();
        touch(button, t, MotionEvent.ACTION_DOWN, 30, y);
        touch(button, t, MotionEvent.ACTION_UP, 30, y);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Long press.
        t = SystemClock.uptimeMillis();
        touch(button, t, MotionEvent.ACTION_DOWN, 30, y);
        // Holding one second before release gives Recents.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        touch(button, t, MotionEvent.ACTION_UP, 30, y);
        // Releasing after the long press starts the snap; waiting for it leaves the button at its
        // edge before the swipes.
        settle(service);
        // Swipes right, then left: 150 px in 100 ms; the button follows and then slides to the nearer edge.
        swipe(service, 30, 180, y);
        assertEquals(service.screenWidth - 60, service.buttonLayoutParams.x);
        // Starting 30 px in from the right edge keeps the touch inside the snapped button; this
        // swipe gives Notifications (5).
        swipe(service, service.screenWidth - 30, service.screenWidth - 180, y);
        // Too short for a swipe.
        swipe(service, 30, 80, y);
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_HOME, AccessibilityService.GLOBAL_ACTION_BACK,
                AccessibilityService.GLOBAL_ACTION_RECENTS, AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS,
                AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS), performed);
    }

    private static void swipe(TouchService service, float from, float to, float y) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        touch(service.buttonLayout, t, MotionEvent.ACTION_DOWN, from, y);
        // Four moves, 25 ms apart, cover the distance in even quarters: 150 px in 100 ms.
        for (int step = 1; step <= 4; step++) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            touch(service.buttonLayout, t, MotionEvent.ACTION_MOVE, from + (to - from) * step / 4, y);
        }
        touch(service.buttonLayout, t, MotionEvent.ACTION_UP, to, y);
        // Idling a second lets any pending tap detection expire before the snap wait.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        settle(service);
    }

    @Test
    public void aDraggedButtonSlidesToTheNearerEdgeAndKeepsItsPlace() throws InterruptedException {
        grantBoth();
        TouchService service = Robolectric.setupService(TouchService.class);
        ShadowLooper.idleMainLooper();
        View button = service.buttonLayout;
        long t = SystemClock.uptimeMillis();
        touch(button, t, MotionEvent.ACTION_DOWN, 30, service.buttonLayoutParams.y + 30);
        // Moves to x 60, 120, 180, 240 at y 400, each 100 ms after the last, so 400 ms of
        // movement.
        for (int x = 60; x <= 240; x += 60) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            touch(button, t, MotionEvent.ACTION_MOVE, x, 400);
        }
        // The button follows the finger, its centre under it.
        assertEquals(240 - 30, service.buttonLayoutParams.x);
        assertEquals(400 - 30, service.buttonLayoutParams.y);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        touch(button, t, MotionEvent.ACTION_UP, 240, 400);
        settle(service);
        // Released with its centre at 240, the button snaps to the right edge on this screen.
        assertEquals(service.screenWidth - 60, service.buttonLayoutParams.x);
        // savedX and savedY keep the snapped place; savedY stays 370 because snapping moves only
        // x.
        assertEquals(service.screenWidth - 60, service.savedX);
        assertEquals(370, service.savedY);

        // Held off screen: the centre stays inside it.
        t = SystemClock.uptimeMillis();
        touch(button, t, MotionEvent.ACTION_DOWN, service.screenWidth - 30, 400);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Dragging far off screen clamps x to the right edge and the centre's y to gapSize * 6, so
        // the top is gapSize * 6 - 30.
        touch(button, t, MotionEvent.ACTION_MOVE, 5000, -50);
        assertEquals(service.screenWidth - 60, service.buttonLayoutParams.x);
        assertEquals(service.gapSize * 6 - 30, service.buttonLayoutParams.y);
    }

    @Test
    public void updateBroadcastRedrawsTheButtonAndRotationKeepsItsSideAndHeight() {
        grantBoth();
        TouchService service = Robolectric.setupService(TouchService.class);
        prefs.put("PREFS_FLOAT_BUTTON_SIZE", 80);
        // The updateButton broadcast makes the service read the new size (80) and redraw the icon.
        app.sendBroadcast(new Intent("updateButton"));
        ShadowLooper.idleMainLooper();
        assertEquals(80, ((BitmapDrawable) service.assistantButtonIcon.getDrawable()).getBitmap().getWidth());
        // Half width follows the new size: 80 / 2 = 40.
        assertEquals(40, service.buttonHalfWidth);

        int width = service.screenWidth;
        int height = service.screenHeight;
        // Places the saved button on the right edge, a quarter of the way down.
        service.savedX = width - 80;
        service.savedY = height / 4;
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Landscape swaps the screen sides: the new width is the old height.
        service.onConfigurationChanged(landscape);
        assertEquals(height, service.screenWidth);
        // The button stays on the right edge, at new width - 80, and keeps its share of the
        // height: old height / 4 becomes old width / 4, within 1 px for rounding.
        assertEquals(height - 80, service.buttonLayoutParams.x);
        assertEquals(width / 4, service.buttonLayoutParams.y, 1);
        // A repeated callback changes nothing.
        service.onConfigurationChanged(landscape);
        assertEquals(height, service.screenWidth);
    }

    @Test
    public void theMenuOpensInPlaceOfTheButtonAndItsTilesRunTheirActions() {
        grantBoth();
        TouchService service = Robolectric.setupService(TouchService.class);
        service.buttonLayoutParams.y = 400;
        // Action 1 opens the menu and hides the button.
        service.executeAction(1);
        assertEquals(View.VISIBLE, service.menuLayout.getVisibility());
        assertEquals(View.GONE, service.buttonLayout.getVisibility());
        assertEquals(View.VISIBLE, service.menuItem4.getVisibility());
        // With four tiles, tile 4 is shown and tile 3 hidden.
        assertEquals(View.GONE, service.menuItem3.getVisibility());
        assertEquals("Home", label(service.menuItem1));
        assertEquals(0xFFFF0000, ((TextView) service.menuItem1.getChildAt(1)).getCurrentTextColor());
        // Four tiles form two columns: two tile widths plus six gaps.
        assertEquals(2 * service.menuItemSize + 6 * service.gapSize, service.menuWidth);
        // The menu opens above the button: its top is the button's y, 400, minus the menu height.
        assertEquals(400 - service.menuHeight, service.menuLayoutParams.y);
        // A tile does nothing while the accessibility service is not connected.
        service.menuItem1.performClick();
        assertEquals(View.VISIBLE, service.menuLayout.getVisibility());

        // A touch outside brings the button back; opened low on the screen, the menu keeps to the top.
        long t = SystemClock.uptimeMillis();
        // ACTION_OUTSIDE closes the menu and shows the button again.
        touch(service.menuLayout, t, MotionEvent.ACTION_OUTSIDE, 0, 0);
        assertEquals(View.GONE, service.menuLayout.getVisibility());
        assertEquals(View.VISIBLE, service.buttonLayout.getVisibility());
        service.buttonLayoutParams.y = 10;
        service.executeAction(1);
        // At y 10, 10 - menuHeight would go above the screen, so the top is clamped to gapSize *
        // 6.
        assertEquals(6 * service.gapSize, service.menuLayoutParams.y);

        AccessService access = connectAccessibility();
        // Once connected, tile 2 runs Back (3) and closes the menu.
        service.menuItem2.performClick();
        assertEquals(View.GONE, service.menuLayout.getVisibility());
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(access).getGlobalActionsPerformed());
    }

    @Test
    public void actionsReachTheSystemOrAskForTheirPermission() {
        grantBoth();
        AccessService access = connectAccessibility();
        TouchService service = Robolectric.setupService(TouchService.class);
        // Action 0 does nothing, 7 locks the screen and 8 takes a screenshot.
        service.executeAction(0);
        service.executeAction(7);
        service.executeAction(8);
        // Idling a second lets posted work run before the global actions are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN, AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT),
                shadowOf(access).getGlobalActionsPerformed());

        service.executeAction(9);
        // Wi-Fi (9) opens the system Wi-Fi panel.
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(app).getNextStartedActivity().getAction());

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        // Bluetooth (10) flips the adapter state on each call: off to on, then back to off.
        service.executeAction(10);
        assertTrue(adapter.isEnabled());
        service.executeAction(10);
        assertFalse(adapter.isEnabled());

        // Without notification policy access, the sound mode action (11) starts PermissionActivity
        // with "NotificationPolicyAccess" and leaves the ringer alone.
        service.executeAction(11);
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals("NotificationPolicyAccess", request.getAction());
        assertEquals(PermissionActivity.class.getName(), request.getComponent().getClassName());
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // Once access is granted, each call moves the ringer on: normal, vibrate, silent, then
        // normal again.
        int[] cycle = {AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_NORMAL};
        for (int mode : cycle) {
            service.executeAction(11);
            assertEquals(mode, audio.getRingerMode());
        }

        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With WRITE_SETTINGS denied, rotate (12) asks for it with "WriteSettings" instead of
        // changing the setting.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        service.executeAction(12);
        assertEquals("WriteSettings", shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once allowed, rotate flips auto-rotation from 0 to 1.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        service.executeAction(12);
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1));
    }

    @Test
    public void tilesShowTheCurrentState() {
        grantBoth();
        TouchService service = Robolectric.setupService(TouchService.class);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        updateStateTiles(service);
        assertEquals(R.drawable.ic_action_wifi_on, icon(service.menuItem3));
        assertEquals(R.drawable.ic_action_bluetooth_on, icon(service.menuItem7));
        assertEquals("Vibrate", label(service.menuItem4));
        assertEquals(R.drawable.ic_action_vibrate_mode, icon(service.menuItem4));
        assertEquals("Auto rotate", label(service.menuItem5));

        wifi.setWifiEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        updateStateTiles(service);
        assertEquals(R.drawable.ic_action_wifi_off, icon(service.menuItem3));
        assertEquals(R.drawable.ic_action_bluetooth_off, icon(service.menuItem7));
        assertEquals("Mute", label(service.menuItem4));
        assertEquals("Rotation locked", label(service.menuItem5));
        assertEquals(R.drawable.ic_action_lock_rotate, icon(service.menuItem5));

        // Action 0 clears the tile: empty label and the no_icon drawable.
        service.updateMenuItem(service.menuItem5, 0, 0xFF0000);
        assertEquals("", label(service.menuItem5));
        assertEquals(R.drawable.no_icon, icon(service.menuItem5));
    }

    private static void updateStateTiles(TouchService service) {
        LinearLayout[] tiles = {service.menuItem3, service.menuItem7, service.menuItem4, service.menuItem5};
        // Codes 9 to 12 (Wi-Fi, Bluetooth, sound mode, rotate) go to tiles 3, 7, 4 and 5, the
        // tiles those actions hold in setUp.
        for (int i = 0; i < 4; i++) service.updateMenuItem(tiles[i], 9 + i, 0xFF0000);
    }

    @Test
    public void accessServiceIsTheConnectedInstanceAndStopsTheButtonWhenItEnds() {
        // No AccessService instance exists until one connects.
        assertNull(AccessService.instance);
        ServiceController<AccessService> controller = Robolectric.buildService(AccessService.class).create();
        controller.get().onServiceConnected();
        assertEquals(controller.get(), AccessService.instance);

        controller.get().onInterrupt();
        // When TouchService is not running, onInterrupt stops nothing.
        assertNull(shadowOf(app).getNextStoppedService());
        // Host.running marks TouchService as running, so the next interrupt stops it.
        Host.running(app, TouchService.class);
        controller.get().onInterrupt();
        assertEquals(TouchService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        // Destroying AccessService also stops the button service.
        assertNotNull(shadowOf(app).getNextStoppedService());
    }
}
