/*
 * Lets the user pick which of thirteen actions a floating-button gesture triggers, and stores the
 * choice as an integer in PrefsStore. onCreate maps the "type" extra to a prefs key and title,
 * reads the saved index, clears every option's radio button and checks the one for that index.
 * clickView then moves the check to the tapped row and writes that row's tag as the new index
 * under the same key. Each option row is a LinearLayout whose second child (index 1) is its
 * RadioButton.
 */
package torretec.trieu.assistant;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.Objects;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import app.support.PrefsStore;

public class SelectActionActivity extends AppCompatActivity {
    /**
     * Row whose radio is checked; clickView unchecks it before moving the check to the new row.
     */
    public LinearLayout selectedOption;
    public SelectActionActivity activity;
    /**
     * The "type" extra from the launching intent; it chooses the title and the prefs key.
     */
    public String actionType = "";
    /**
     * Set in onCreate; clickView writes under this key, so onCreate must run first.
     */
    public String prefsKey = "";

    /**
     * Handles taps on the thirteen option rows; any other view is ignored.
     */
    public void clickView(View view) {
        switch (view.getId()) {
            case R.id.ln_no_action:
            case R.id.ln_home:
            case R.id.ln_back:
            case R.id.ln_recent:
            case R.id.ln_notify:
            case R.id.ln_quick_setting:
            case R.id.ln_lock_screen:
            case R.id.ln_open_menu:
            case R.id.ln_screenshot:
            case R.id.ln_wifi:
            case R.id.ln_bluetooth:
            case R.id.ln_sound_mode:
            case R.id.ln_rotate:
                if (selectedOption != null) {
                    //uncheck previous
                    RadioButton previousRadioButton = (RadioButton) selectedOption.getChildAt(1);
                    previousRadioButton.setChecked(false);
                }
                //check current
                selectedOption = (LinearLayout) view;
                RadioButton currentRadioButton = (RadioButton) selectedOption.getChildAt(1);
                currentRadioButton.setChecked(true);
                //save prefs
                int index = Integer.parseInt(selectedOption.getTag().toString());
                PrefsStore.getInstance(activity).put(prefsKey, index);
                break;
            default:
                break;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //show action bar back
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        activity = this;
        setContentView(R.layout.activity_select_action);

        //receive action type from popup
        Intent intent = getIntent();
        actionType = intent.getStringExtra("type");

        // A missing "type" extra throws here.
        switch (Objects.requireNonNull(actionType)) {
            case "double_click":
                Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.text_double_click);
                prefsKey = "PREFS_FLOAT_BUTTON_DOUBLE_CLICK";
                break;
            case "long_click":
                Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.text_long_click);
                prefsKey = "PREFS_FLOAT_BUTTON_LONG_CLICK";
                break;
            case "swipe_left":
                Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.text_swipe_to_left);
                prefsKey = "PREFS_FLOAT_BUTTON_SWIPE_TO_LEFT";
                break;
            case "swipe_right":
                Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.text_swipe_to_right);
                prefsKey = "PREFS_FLOAT_BUTTON_SWIPE_TO_RIGHT";
                break;
            case "single_click":
                Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.text_single_click);
                prefsKey = "PREFS_FLOAT_BUTTON_CLICK";
                break;
            // Any other type string becomes the prefs key itself, and the "open menu" row is
            // hidden for it.
            default:
                prefsKey = actionType;
                LinearLayout optionOpenMenu = findViewById(R.id.ln_open_menu);
                optionOpenMenu.setVisibility(View.GONE);
                break;
        }

        // Reads back the int that clickView stored under the same key.
        int action = PrefsStore.getInstance(activity).get(prefsKey, Integer.class);
        // All thirteen radios are cleared first, so only the saved option ends up checked.
        RadioButton optionNoAction = (RadioButton)((LinearLayout)findViewById(R.id.ln_no_action)).getChildAt(1);
        optionNoAction.setChecked(false);
        RadioButton optionOpenMenu = (RadioButton)((LinearLayout)findViewById(R.id.ln_open_menu)).getChildAt(1);
        optionOpenMenu.setChecked(false);
        RadioButton optionHome = (RadioButton)((LinearLayout)findViewById(R.id.ln_home)).getChildAt(1);
        optionHome.setChecked(false);
        RadioButton optionBack = (RadioButton)((LinearLayout)findViewById(R.id.ln_back)).getChildAt(1);
        optionBack.setChecked(false);
        RadioButton optionRecent = (RadioButton)((LinearLayout)findViewById(R.id.ln_recent)).getChildAt(1);
        optionRecent.setChecked(false);
        RadioButton optionNotify = (RadioButton)((LinearLayout)findViewById(R.id.ln_notify)).getChildAt(1);
        optionNotify.setChecked(false);
        RadioButton optionQuickSetting = (RadioButton)((LinearLayout)findViewById(R.id.ln_quick_setting)).getChildAt(1);
        optionQuickSetting.setChecked(false);
        RadioButton optionLockScreen = (RadioButton)((LinearLayout)findViewById(R.id.ln_lock_screen)).getChildAt(1);
        optionLockScreen.setChecked(false);
        RadioButton optionScreenshot = (RadioButton)((LinearLayout)findViewById(R.id.ln_screenshot)).getChildAt(1);
        optionScreenshot.setChecked(false);
        RadioButton optionWifi = (RadioButton)((LinearLayout)findViewById(R.id.ln_wifi)).getChildAt(1);
        optionWifi.setChecked(false);
        RadioButton optionBluetooth = (RadioButton)((LinearLayout)findViewById(R.id.ln_bluetooth)).getChildAt(1);
        optionBluetooth.setChecked(false);
        RadioButton optionSoundMode = (RadioButton)((LinearLayout)findViewById(R.id.ln_sound_mode)).getChildAt(1);
        optionSoundMode.setChecked(false);
        RadioButton optionRotate = (RadioButton)((LinearLayout)findViewById(R.id.ln_rotate)).getChildAt(1);
        optionRotate.setChecked(false);

        // Index order: 0 none, 1 open menu, 2 home, 3 back, 4 recent, 5 notify, 6 quick setting, 7
        // lock screen, 8 screenshot, 9 wifi, 10 bluetooth, 11 sound mode, 12 rotate.
        switch (action) {
            case 0:
                selectedOption = findViewById(R.id.ln_no_action);
                break;
            case 1:
                selectedOption = findViewById(R.id.ln_open_menu);
                break;
            case 2:
                selectedOption = findViewById(R.id.ln_home);
                break;
            case 3:
                selectedOption = findViewById(R.id.ln_back);
                break;
            case 4:
                selectedOption = findViewById(R.id.ln_recent);
                break;
            case 5:
                selectedOption = findViewById(R.id.ln_notify);
                break;
            case 6:
                selectedOption = findViewById(R.id.ln_quick_setting);
                break;
            case 7:
                selectedOption = findViewById(R.id.ln_lock_screen);
                break;
            case 8:
                selectedOption = findViewById(R.id.ln_screenshot);
                break;
            case 9:
                selectedOption = findViewById(R.id.ln_wifi);
                break;
            case 10:
                selectedOption = findViewById(R.id.ln_bluetooth);
                break;
            case 11:
                selectedOption = findViewById(R.id.ln_sound_mode);
                break;
            case 12:
                selectedOption = findViewById(R.id.ln_rotate);
                break;
            default:
                break;
        }
        //check default
        RadioButton radioButton = (RadioButton) selectedOption.getChildAt(1);
        radioButton.setChecked(true);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow enabled in onCreate closes this screen.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onResume() {
        super.onResume();
    }
}
