/*
 * Tests MainActivity end to end under Robolectric. It covers the defaults written on first run,
 * the gesture labels and switch state, the admin notice, the two-step permission flow behind the
 * switch, the interstitial that may come before an item's screen, and uninstall. Each test starts
 * from Host.reset and shares the activity's PrefsStore. Host.running and Host.grantAccessibility
 * set what the system reports about running services and accessibility.
 */
package torretec.trieu.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.ads.FullScreenContentCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import adbase.AdLoadError;
import adbase.AdShowError;
import app.support.PrefsStore;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private PrefsStore prefs;

    @Before
    public void setUp() {
        app = Host.reset();
        prefs = PrefsStore.getInstance(app);
    }

    private MainActivity start() {
        // Each call builds a new activity through create, start and resume, so a later start sees
        // preferences changed after an earlier one.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Answers shouldShowAd's draw with the given value. */
    private static Random draw(int value) {
        return new Random() {
            @Override
            public int nextInt(int bound) {
                // Ignores the bound, so the test fixes the outcome of the draw.
                return value;
            }
        };
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs whatever the button's handler posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void firstRunWritesEveryDefaultOnceAndKeepsUserChoices() {
        start();
        // Keys are 1-based, PREFS_MENU_1_ACTION to PREFS_MENU_9_ACTION, hence i + 1.
        int[] expected = {5, 6, 7, 8, 7, 0, 2, 3, 4};
        for (int i = 0; i < 9; i++) {
            assertEquals(expected[i], (int) prefs.get("PREFS_MENU_" + (i + 1) + "_ACTION", Integer.class));
        }
        assertEquals(2, (int) prefs.get("PREFS_FLOAT_BUTTON_CLICK", Integer.class));
        assertEquals(4, (int) prefs.get("PREFS_FLOAT_BUTTON_DOUBLE_CLICK", Integer.class));
        assertEquals(1, (int) prefs.get("PREFS_FLOAT_BUTTON_LONG_CLICK", Integer.class));
        assertEquals(3, (int) prefs.get("PREFS_FLOAT_BUTTON_SWIPE_TO_LEFT", Integer.class));
        assertEquals(3, (int) prefs.get("PREFS_FLOAT_BUTTON_SWIPE_TO_RIGHT", Integer.class));
        float density = app.getResources().getDisplayMetrics().density;
        // Fifty dp converted to pixels and truncated, e.g. 50 px at density 1.
        assertEquals((int) (50 * density), (int) prefs.get("PREFS_FLOAT_BUTTON_SIZE", Integer.class));
        assertEquals(200, (int) prefs.get("PREFS_FLOAT_BUTTON_OPACITY", Integer.class));
        assertEquals(0xFFFFFF, (int) prefs.get("PREFS_FLOAT_BUTTON_COLOR", Integer.class));
        assertEquals(255, (int) prefs.get("PREFS_MENU_OPACITY", Integer.class));
        assertEquals(0, (int) prefs.get("PREFS_MENU_COLOR", Integer.class));
        assertEquals(0xFFFFFF, (int) prefs.get("PREFS_ITEM_COLOR", Integer.class));
        assertEquals(4, (int) prefs.get("PREFS_MENU_NUMBER", Integer.class));

        prefs.put("PREFS_FLOAT_BUTTON_CLICK", 12);
        prefs.put("PREFS_MENU_NUMBER", 9);
        // The second start keeps both values, so defaults are written only for keys that are still
        // missing.
        start();
        assertEquals(12, (int) prefs.get("PREFS_FLOAT_BUTTON_CLICK", Integer.class));
        assertEquals(9, (int) prefs.get("PREFS_MENU_NUMBER", Integer.class));
    }

    @Test
    public void mainScreenNamesEachGesturesActionAndMirrorsTheServices() {
        start();
        // The first start wrote the defaults, and these values overwrite four of them before the
        // screen is built again.
        prefs.put("PREFS_FLOAT_BUTTON_CLICK", 12);
        prefs.put("PREFS_FLOAT_BUTTON_DOUBLE_CLICK", 0);
        prefs.put("PREFS_FLOAT_BUTTON_LONG_CLICK", 9);
        prefs.put("PREFS_FLOAT_BUTTON_SWIPE_TO_LEFT", 13);
        Host.running(app, AccessService.class, TouchService.class);
        MainActivity activity = start();
        // Codes index the names list below: 12 gives Rotation, 0 gives No and 9 gives Wi-Fi. 13 is
        // past the end and gives an empty label, and swipe right keeps its default 3, Back.
        assertEquals("Rotation", text(activity, R.id.tv_sub_single_click));
        assertEquals("No", text(activity, R.id.tv_sub_double_click));
        assertEquals("Wi-Fi", text(activity, R.id.tv_sub_long_click));
        assertEquals("", text(activity, R.id.tv_sub_swipe_to_left));
        assertEquals("Back", text(activity, R.id.tv_sub_swipe_to_right));
        // Checked because both services are listed as running; with only TouchService running it
        // is not.
        assertTrue(activity.assistantSwitch.isChecked());

        String[] names = {"No", "Open menu", "Home", "Back", "Recent apps", "Notification", "Quick settings",
                "Lock screen", "Screenshot", "Wi-Fi", "Bluetooth", "Sound mode", "Rotation"};
        for (int code = 0; code < names.length; code++) assertEquals(names[code], activity.getActionName(code));
        // A negative code also gives an empty name.
        assertEquals("", activity.getActionName(-1));

        Host.running(app, TouchService.class);
        assertFalse(start().assistantSwitch.isChecked());
    }

    @Test
    public void uninstallNoticeStaysUntilItsOkIsPressed() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The notice cannot be dismissed by Back or an outside touch.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(app.getString(R.string.notify_uninstall), shadowOf(dialog).getMessage().toString());

        // Until OK is pressed, every resume shows a new notice.
        controller.pause().resume();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dialog);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        // OK stores 100 under PREFS_NOTIFY_ADMIN, and later resumes show no further notice.
        assertEquals(100, (int) prefs.get("PREFS_NOTIFY_ADMIN", Integer.class));

        controller.pause().resume();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == dialog);
    }

    @Test
    public void switchStartsTheButtonWithBothPermissionsAndStopsIt() {
        Host.grantAccessibility(app);
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = start();
        activity.assistantSwitch.performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TouchService.class.getName(), started.getComponent().getClassName());
        // With overlay and accessibility both granted, one click starts TouchService and saves the
        // switch as on. The next click stops it and saves it as off.
        assertTrue(prefs.get("PREFS_FLOAT_BUTTON", Boolean.class));

        activity.assistantSwitch.performClick();
        assertEquals(TouchService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs.get("PREFS_FLOAT_BUTTON", Boolean.class));
    }

    @Test
    public void switchAsksForOverlayThenAccessibilityAndChecksAgainOnReturn() {
        MainActivity activity = start();
        prefs.put("PREFS_FLOAT_BUTTON", true);
        activity.assistantSwitch.performClick();
        // Without overlay permission the click leaves the switch off and overwrites the stored
        // true with false.
        assertFalse(activity.assistantSwitch.isChecked());
        assertFalse(prefs.get("PREFS_FLOAT_BUTTON", Boolean.class));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.main_permission_require_overlay), shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        // Cancel opens no settings screen.
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.assistantSwitch.performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent overlay = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The overlay settings screen is opened for this package, with a result expected back.
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        // On return the activity checks again. With overlay now allowed it asks for accessibility
        // next, still without starting the service.
        shadowOf(activity).receiveResult(overlay, android.app.Activity.RESULT_OK, null);
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.main_permission_require_assistant), shadowOf(second).getMessage().toString());
        click(second, DialogInterface.BUTTON_POSITIVE);
        Intent accessibility = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, accessibility.getAction());
        assertNull(shadowOf(app).getNextStartedService());

        Host.grantAccessibility(app);
        // The result code is RESULT_CANCELED, yet the service starts, because the permissions
        // themselves are checked again rather than the code.
        shadowOf(activity).receiveResult(accessibility, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(TouchService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(prefs.get("PREFS_FLOAT_BUTTON", Boolean.class));
    }

    @Test
    public void itemsOpenTheirScreensAfterTheInterstitialWhenOneIsShown() {
        MainActivity activity = start();
        // No interstitial has loaded yet and the draw is set to 3, so each item opens its screen
        // at once.
        activity.random = draw(3);
        int[] items = {R.id.item_single_click, R.id.item_double_click, R.id.item_long_click, R.id.item_swipe_left,
                R.id.item_swipe_right, R.id.item_button_size, R.id.item_button_color, R.id.item_menu_layout, R.id.item_menu_color};
        String[] types = {"single_click", "double_click", "long_click", "swipe_left", "swipe_right"};
        for (int i = 0; i < items.length; i++) {
            activity.findViewById(items[i]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // Items 0 to 4 open SelectActionActivity with their gesture as the type extra, items 5
            // and 6 open ButtonActivity, and items 7 and 8 open MenuActivity.
            Class<?> screen = i < 5 ? SelectActionActivity.class : i < 7 ? ButtonActivity.class : MenuActivity.class;
            assertEquals(screen.getName(), intent.getComponent().getClassName());
            if (i < 5) assertEquals(types[i], intent.getStringExtra("type"));
        }

        // One second after start the interstitial is loaded.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(activity.interstitialAd);
        // A draw of 0 shows the ad. Once it closes, the pending screen opens, pendingAction
        // returns to -1 and the used ad is cleared.
        activity.random = draw(0);
        activity.findViewById(R.id.item_menu_color).performClick();
        assertEquals(MenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(-1, activity.pendingAction);
        assertNull(activity.interstitialAd);

        // An ad that fails to show still lets its screen open.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // Ten seconds later a new ad is in place, and this callback turns its dismissal into the
        // activity's failed-show path.
        activity.interstitialAd.setShowCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                activity.adShowCallback.onAdFailedToShowFullScreenContent(new AdShowError("not shown"));
            }
        });
        // The draw is still 0, so the ad is shown before the screen opens.
        activity.findViewById(R.id.item_single_click).performClick();
        assertEquals("single_click", shadowOf(activity).getNextStartedActivity().getStringExtra("type"));
        assertEquals(-1, activity.pendingAction);
    }

    @Test
    public void interstitialIsLoadedASecondLaterAndReloadedAfterEachOutcome() {
        MainActivity activity = start();
        assertEquals("Ad", text(activity, R.id.adView));
        assertNull(activity.interstitialAd);
        // The first interstitial load is posted one second after start: not done at 900 ms, done
        // at 1000 ms.
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        assertNull(activity.interstitialAd);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertNotNull(activity.interstitialAd);

        // Reload delays after a shown ad, a failed show and a failed load: 10 s, 5 s and 30 s.
        long[] delays = {10000, 5000, 30000};
        for (int outcome = 0; outcome < 3; outcome++) {
            // The first pass shows the ad loaded at start, and each pass ends with a freshly
            // loaded ad for the next.
            if (outcome == 0) activity.interstitialAd.show(activity);
            if (outcome == 1) activity.adShowCallback.onAdFailedToShowFullScreenContent(new AdShowError("not shown"));
            if (outcome == 2) activity.adLoadCallback.onAdFailedToLoad(new AdLoadError("not loaded"));
            assertNull(activity.interstitialAd);
            // Each reload is still absent 100 ms before its delay and present right at it.
            ShadowLooper.idleMainLooper(delays[outcome] - 100, TimeUnit.MILLISECONDS);
            assertNull(activity.interstitialAd);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            assertNotNull(activity.interstitialAd);
        }
    }

    @Test
    public void uninstallDropsTheAdminGrantThenOpensTheUninstallScreen() {
        MainActivity activity = start();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        // Marks AdminReceiver as an active device admin in the shadow policy manager.
        shadowOf(dpm).setActiveAdmin(admin);
        // The PopupMenu only supplies a real Menu for onCreateOptionsMenu to inflate into.
        Menu menu = new PopupMenu(activity, activity.assistantSwitch).getMenu();
        activity.onCreateOptionsMenu(menu);
        menu.performIdentifierAction(R.id.uninstall, 0);
        // Choosing uninstall removes the admin grant and starts ACTION_DELETE for this package.
        assertFalse(dpm.isAdminActive(admin));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
    }
}
