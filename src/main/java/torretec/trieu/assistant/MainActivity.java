/*
 * Serves as the settings home for a floating assistant button: on first launch it seeds default
 * preferences, its switch starts or stops TouchService, and each resume refreshes the gesture
 * labels and the switch state. A row tapped in clickView either opens a setting screen directly
 * or, when shouldShowAd passes and an interstitial is loaded, records pendingAction and shows the
 * ad; adShowCallback then opens that screen once the ad closes or fails to show. Ad state lives in
 * interstitialAd, filled by adLoadCallback and cleared by reloadAdAfter. A missing overlay or
 * accessibility permission leads to a dialog whose request code onActivityResult uses to retry
 * enableFloatButton.
 */
package torretec.trieu.assistant;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.util.Random;

import adbase.AdLoadError;
import adbase.AdShowError;
import sdk.AdSdk;
import app.support.AdLoader;
import app.support.AdReloadRunnable;
import app.support.AdminNotifyListener;
import app.support.AppUtils;
import app.support.DismissListener;
import app.support.PermissionDialogListener;
import app.support.PrefsStore;

public class MainActivity extends AppCompatActivity {

    /**
     * Action id meaning no action; getActionName shows it as the text_no string, and the defaults
     * give it to menu slot 6.
     */
    public static final int ACTION_NONE = 0;
    /**
     * Set to this in onCreate and used as the Context by the methods and callbacks below, so it is
     * null until onCreate runs.
     */
    public MainActivity activity;
    public SwitchCompat assistantSwitch;
    /**
     * Created at the end of onCreate; shouldShowAd draws from it.
     */
    public Random random;
    /**
     * Null whenever no ad is ready to show: filled by adLoadCallback.onAdLoaded, cleared by
     * reloadAdAfter and by a failed show. clickView checks it before calling show.
     */
    public InterstitialAd interstitialAd;
    /**
     * Holds -1 when no screen waits behind an ad; clickView stores 1 to 9 just before show, and
     * the dismissal handler opens the matching screen and resets it.
     */
    public int pendingAction = -1;

    /**
     * Its onAdDismissedFullScreenContent() opens the screen recorded in pendingAction, so each
     * case must stay in step with the matching branch of clickView.
     * onAdFailedToShowFullScreenContent() does the same after a failed show, with a shorter reload.
     */
    public FullScreenContentCallback adShowCallback = new FullScreenContentCallback() {
        @Override
        public final void onAdDismissedFullScreenContent() {
            // The shown ad is dropped and another load is scheduled 10 s later, or 5 s later when
            // onAdFailedToShowFullScreenContent() has already dropped an ad that could not be
            // shown. Until then clickView opens screens directly.
            reloadAdAfter(interstitialAd == null ? 5000 : 10000);
            // With -1 or any value outside 1 to 9 no case matches, so only the reload above
            // happens.
            switch (pendingAction) {
                case 1:
                    // single click
                    Intent intent = new Intent(activity, SelectActionActivity.class);
                    intent.putExtra("type", "single_click");
                    startActivity(intent);
                    break;
                case 2:
                    // double click
                    intent = new Intent(activity, SelectActionActivity.class);
                    intent.putExtra("type", "double_click");
                    startActivity(intent);
                    break;
                case 3:
                    // long click
                    intent = new Intent(activity, SelectActionActivity.class);
                    intent.putExtra("type", "long_click");
                    startActivity(intent);
                    break;
                case 4:
                    // swipe left
                    intent = new Intent(activity, SelectActionActivity.class);
                    intent.putExtra("type", "swipe_left");
                    startActivity(intent);
                    break;
                case 5:
                    // swipe right
                    intent = new Intent(activity, SelectActionActivity.class);
                    intent.putExtra("type", "swipe_right");
                    startActivity(intent);
                    break;
                case 6:
                case 7:
                    // button layout
                    intent = new Intent(activity, ButtonActivity.class);
                    startActivity(intent);
                    break;
                case 8:
                case 9:
                    // menu layout
                    intent = new Intent(activity, MenuActivity.class);
                    startActivity(intent);
                    break;
            }
            // Resetting keeps a later callback from reopening the screen that was just opened.
            pendingAction = -1;
        }

        @Override
        public final void onAdFailedToShowFullScreenContent(AdShowError code) {
            // The waiting screen still opens, as after a dismissal.
            interstitialAd = null;
            onAdDismissedFullScreenContent();
        }

        // Nothing is done when the ad appears; the screen opens only after it closes.
        @Override
        public final void onAdShowedFullScreenContent() {
        }
    };

    /**
     * Keeps a loaded interstitial for clickView, or retries after a failed load.
     */
    public AdLoadCallback adLoadCallback = new AdLoadCallback() {
        @Override
        public final void onAdLoaded(Object object) {
            // The cast expects an InterstitialAd; any other type would throw ClassCastException
            // here.
            interstitialAd = (InterstitialAd) object;
            // Attaching adShowCallback here means each ad that clickView shows will open the
            // pending screen when it closes.
            interstitialAd.setShowCallback(adShowCallback);
        }

        @Override
        public final void onAdFailedToLoad(AdLoadError error) {
            // reloadAdAfter also clears interstitialAd, so rows open their screens directly until
            // a later load succeeds.
            reloadAdAfter(30000);
        }
    };

    /**
     * Only the uninstall item is handled; any other item does nothing. Device admin is deactivated
     * first because Android will not uninstall an app whose admin is active, then ACTION_DELETE
     * with this package's URI asks the system to uninstall it.
     */
    public void clickMenu(MenuItem item) {
        if (item.getItemId() == R.id.uninstall) {
            DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm.isAdminActive(new ComponentName(activity, AdminReceiver.class))) {
                dpm.removeActiveAdmin(new ComponentName(activity, AdminReceiver.class));
            }

            Intent intent = new Intent(Intent.ACTION_DELETE);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            startActivity(intent);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        activity = this;

        PrefsStore prefs = PrefsStore.getInstance(this);

        // A stored -1 for the single-click key marks the defaults as unwritten; storing 2 there
        // ends that state, so later launches skip the block. Values are action ids named by
        // getActionName, so 2 reads as home.
        if (prefs.get("PREFS_FLOAT_BUTTON_CLICK", Integer.class) == -1) {
            prefs.put("PREFS_FLOAT_BUTTON_CLICK", 2);

            // Here 1 opens the float menu, 4 shows recent apps and 3 goes back for both swipes.
            prefs.put("PREFS_FLOAT_BUTTON_LONG_CLICK", 1);
            prefs.put("PREFS_FLOAT_BUTTON_DOUBLE_CLICK", 4);
            prefs.put("PREFS_FLOAT_BUTTON_SWIPE_TO_LEFT", 3);
            prefs.put("PREFS_FLOAT_BUTTON_SWIPE_TO_RIGHT", 3);

            // Converts 50 dp to pixels for this screen, e.g. 50 dp at density 3.0 gives 150 px;
            // the int cast drops any fraction.
            prefs.put("PREFS_FLOAT_BUTTON_SIZE", (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
            prefs.put("PREFS_FLOAT_BUTTON_OPACITY", 200);
            prefs.put("PREFS_FLOAT_BUTTON_COLOR", 0xFFFFFF);

            prefs.put("PREFS_MENU_OPACITY", 255);
            prefs.put("PREFS_MENU_COLOR", 0);
            prefs.put("PREFS_ITEM_COLOR", 0xFFFFFF);
            // Nine slot actions are written while the count is 4, so every slot key has a value.
            // The ids used are 5 notification, 6 quick setting, 7 lock screen, 8 screenshot, 2
            // home, 3 back and 4 recent.
            prefs.put("PREFS_MENU_NUMBER", 4);
            prefs.put("PREFS_MENU_1_ACTION", 5);
            prefs.put("PREFS_MENU_2_ACTION", 6);
            prefs.put("PREFS_MENU_3_ACTION", 7);
            prefs.put("PREFS_MENU_4_ACTION", 8);
            prefs.put("PREFS_MENU_5_ACTION", 7);
            prefs.put("PREFS_MENU_6_ACTION", ACTION_NONE);
            prefs.put("PREFS_MENU_7_ACTION", 2);
            prefs.put("PREFS_MENU_8_ACTION", 3);
            prefs.put("PREFS_MENU_9_ACTION", 4);
        }

        // onResume and enableFloatButton use this reference, and both run only after onCreate.
        assistantSwitch = findViewById(R.id.sw_turn_on_assistant_button);

        // Ad setup starts here; until an ad reaches adLoadCallback, interstitialAd stays null and
        // clickView opens screens directly.
        AdSdk.initialize(this, new AdLoader(this));

        random = new Random();
    }

    /**
     * Handles taps on the switch and on each settings row. For a row, shouldShowAd is evaluated
     * first and a loaded ad is also needed; then pendingAction gets the row's number from 1 to 9
     * and the ad is shown, otherwise the screen opens at once. Those numbers must match the cases
     * in adShowCallback.
     */
    public void clickView(View view) {
        int id = view.getId();

        if (id == R.id.sw_turn_on_assistant_button) {
            // isChecked already holds the state this tap set, so checked means the user wants the
            // button on.
            if (assistantSwitch.isChecked()) {
                enableFloatButton();
            } else {
                // Turning off stops only TouchService and records the flag as false.
                stopService(new Intent(getApplicationContext(), TouchService.class));
                PrefsStore.getInstance(activity).put("PREFS_FLOAT_BUTTON", false);
            }
        } else {
            Intent intent;
            if (id == R.id.item_single_click) {
                if (shouldShowAd(11) && interstitialAd != null) {
                    pendingAction = 1;
                    interstitialAd.show(activity);
                } else {
                    intent = new Intent(activity, SelectActionActivity.class);
                    intent.putExtra("type", "single_click");
                    startActivity(intent);
                }
            } else if (id == R.id.item_double_click) {
                if (shouldShowAd(12) && interstitialAd != null) {
                    pendingAction = 2;
                    interstitialAd.show(activity);
                } else {
                    intent = new Intent(activity, SelectActionActivity.class);
                    intent.putExtra("type", "double_click");
                    startActivity(intent);
                }
            } else if (id == R.id.item_long_click) {
                if (shouldShowAd(13) && interstitialAd != null) {
                    pendingAction = 3;
                    interstitialAd.show(activity);
                } else {
                    intent = new Intent(activity, SelectActionActivity.class);
                    intent.putExtra("type", "long_click");
                    startActivity(intent);
                }
            } else if (id == R.id.item_swipe_left) {
                if (shouldShowAd(14) && interstitialAd != null) {
                    pendingAction = 4;
                    interstitialAd.show(activity);
                } else {
                    intent = new Intent(activity, SelectActionActivity.class);
                    intent.putExtra("type", "swipe_left");
                    startActivity(intent);
                }
            } else if (id == R.id.item_swipe_right) {
                if (shouldShowAd(15) && interstitialAd != null) {
                    pendingAction = 5;
                    interstitialAd.show(activity);
                } else {
                    intent = new Intent(activity, SelectActionActivity.class);
                    intent.putExtra("type", "swipe_right");
                    startActivity(intent);
                }
            } else if (id == R.id.item_button_size) {
                if (shouldShowAd(16) && interstitialAd != null) {
                    // Numbers 6 and 7 both lead to ButtonActivity and share one case in
                    // adShowCallback.
                    pendingAction = 6;
                    interstitialAd.show(activity);
                } else {
                    intent = new Intent(activity, ButtonActivity.class);
                    startActivity(intent);
                }
            } else if (id == R.id.item_button_color) {
                // The number passed only names one extra residue that skips the ad, so rows may
                // share it, as this one does with swipe right.
                if (shouldShowAd(15) && interstitialAd != null) {
                    pendingAction = 7;
                    interstitialAd.show(activity);
                } else {
                    intent = new Intent(activity, ButtonActivity.class);
                    startActivity(intent);
                }
            } else if (id == R.id.item_menu_layout) {
                if (shouldShowAd(14) && interstitialAd != null) {
                    pendingAction = 8;
                    interstitialAd.show(activity);
                } else {
                    intent = new Intent(activity, MenuActivity.class);
                    startActivity(intent);
                }
            } else if (id == R.id.item_menu_color) {
                if (shouldShowAd(13) && interstitialAd != null) {
                    pendingAction = 9;
                    interstitialAd.show(activity);
                } else {
                    intent = new Intent(activity, MenuActivity.class);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * 15601 and 15602 are the codes enableFloatButton hands to showPermissionDialog. resultCode is
     * not read; enableFloatButton rechecks the real permission state, so returning without
     * granting brings the dialog up again.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 15601 || requestCode == 15602) {
            enableFloatButton();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The switch follows whether both AccessService and TouchService are running, not the stored
     * flag; setChecked from code fires no click, so clickView is not called. Labels are reread
     * here so a gesture action changed on another screen shows on return.
     */
    @Override
    public final void onResume() {
        super.onResume();

        assistantSwitch.setChecked(
                AppUtils.isServiceRunning(activity, AccessService.class)
                        && AppUtils.isServiceRunning(activity, TouchService.class)
        );

        PrefsStore prefs = PrefsStore.getInstance(activity);

        int action = prefs.get("PREFS_FLOAT_BUTTON_CLICK", Integer.class);
        TextView name = findViewById(R.id.tv_sub_single_click);
        name.setText(getActionName(action));

        action = prefs.get("PREFS_FLOAT_BUTTON_DOUBLE_CLICK", Integer.class);
        name = findViewById(R.id.tv_sub_double_click);
        name.setText(getActionName(action));

        action = prefs.get("PREFS_FLOAT_BUTTON_LONG_CLICK", Integer.class);
        name = findViewById(R.id.tv_sub_long_click);
        name.setText(getActionName(action));

        action = prefs.get("PREFS_FLOAT_BUTTON_SWIPE_TO_LEFT", Integer.class);
        name = findViewById(R.id.tv_sub_swipe_to_left);
        name.setText(getActionName(action));

        action = prefs.get("PREFS_FLOAT_BUTTON_SWIPE_TO_RIGHT", Integer.class);
        name = findViewById(R.id.tv_sub_swipe_to_right);
        name.setText(getActionName(action));

        // While this key holds -1 the uninstall notice reappears on each resume; it cannot be
        // cancelled, so only OK closes it.
        if (prefs.get("PREFS_NOTIFY_ADMIN", Integer.class) == -1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.text_notification);
            builder.setMessage(R.string.notify_uninstall);
            builder.setPositiveButton("OK", new AdminNotifyListener(this));
            builder.setCancelable(false);

            builder.create().show();
        }
    }

    /**
     * Maps action ids 0 to 12 to their label strings; any other id, such as 13 or -1, gives an
     * empty label.
     */
    public final String getActionName(int actionId) {
        switch (actionId) {
            case 1:
                return activity.getString(R.string.text_open_float_menu);
            case 2:
                return activity.getString(R.string.text_home);
            case 3:
                return activity.getString(R.string.text_back);
            case 4:
                return activity.getString(R.string.text_recent);
            case 5:
                return activity.getString(R.string.text_notification);
            case 6:
                return activity.getString(R.string.text_quick_setting);
            case 7:
                return activity.getString(R.string.text_lock_screen);
            case 8:
                return activity.getString(R.string.text_screenshot);
            case 9:
                return activity.getString(R.string.text_wifi);
            case 10:
                return activity.getString(R.string.text_bluetooth);
            case 11:
                return activity.getString(R.string.text_sound_mode);
            case 12:
                return activity.getString(R.string.text_rotate_mode);
            case ACTION_NONE:
                return activity.getString(R.string.text_no);
        }

        return "";
    }

    /**
     * The button needs both accessibility and overlay permission. Overlay is asked for first: with
     * both missing, code 15601 is used, and after the user returns onActivityResult calls this
     * again, which then asks for accessibility with 15602 if that is still missing.
     */
    public final void enableFloatButton() {
        boolean accessEnabled = AppUtils.isAccessibilityServiceEnabled(activity);
        boolean overlayAllowed = Settings.canDrawOverlays(activity);

        if (accessEnabled && overlayAllowed) {
            Intent intent = new Intent(getApplicationContext(), TouchService.class);
            startService(intent);
            PrefsStore.getInstance(activity).put("PREFS_FLOAT_BUTTON", true);
        } else {
            int requestCode, textId;
            if (!overlayAllowed) {
                requestCode = 15601;
                textId = R.string.main_permission_require_overlay;
            } else {
                requestCode = 15602;
                textId = R.string.main_permission_require_assistant;
            }

            showPermissionDialog(requestCode, textId);

            // The tap has already checked the switch, so it is turned back off and the flag stored
            // as false.
            assistantSwitch.setChecked(false);
            PrefsStore.getInstance(activity).put("PREFS_FLOAT_BUTTON", false);
        }
    }

    /**
     * Builds the request dialog: the negative button only dismisses it, and the positive listener
     * gets this activity and requestCode, the value onActivityResult tests.
     */
    public final void showPermissionDialog(int requestCode, int textId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.text_notification);
        builder.setMessage(activity.getString(textId));
        builder.setNegativeButton(R.string.text_no, DismissListener.instance);
        builder.setPositiveButton(R.string.text_allow, new PermissionDialogListener(this, requestCode));

        builder.create().show();
    }

    /**
     * Clears interstitialAd first so clickView cannot show the old ad, then posts AdReloadRunnable
     * to run after the given number of milliseconds on the looper of the calling thread.
     */
    public final void reloadAdAfter(long time) {
        interstitialAd = null;

        Handler handler = new Handler();
        handler.postDelayed(new AdReloadRunnable(this), time);
    }

    // Randomly decides whether an interstitial is shown before opening the screen
    public final boolean shouldShowAd(int actionId) {
        int range = 17;

        // The bound is the current time in milliseconds modulo Integer.MAX_VALUE, a large number
        // that changes on each call; the draw is then reduced modulo 17 to a value from 0 to 16.
        int rand = random.nextInt((int) (System.currentTimeMillis() % Integer.MAX_VALUE)) % range;

        // Returns false for 3, 5, 7 and actionId; with actionId 11 that leaves 13 of the 17
        // residues showing the ad.
        return rand != 3 && rand != 5 && rand != 7 && rand != actionId;
    }
}
