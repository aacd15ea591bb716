/*
 * Robolectric tests for the screen that picks the action a gesture or menu tile runs. Each test
 * puts a value in the preference store, starts SelectActionActivity with a "type" extra, and reads
 * which radio row is checked. Taps then write the row's action code back to that same preference.
 * The helpers rely on a row's position in ROWS being its action code.
 */
package torretec.trieu.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import app.support.PrefsStore;

@RunWith(RobolectricTestRunner.class)
public class SelectActionActivityTest {
    /**
     * Index i is the row for action code i, so ln_wifi sits at 9 and ln_rotate at 12; reordering
     * this breaks every assertOnlyChecked call.
     */
    private static final int[] ROWS = {R.id.ln_no_action, R.id.ln_open_menu, R.id.ln_home, R.id.ln_back, R.id.ln_recent,
            R.id.ln_notify, R.id.ln_quick_setting, R.id.ln_lock_screen, R.id.ln_screenshot, R.id.ln_wifi,
            R.id.ln_bluetooth, R.id.ln_sound_mode, R.id.ln_rotate};
    private PrefsStore prefs;

    @Before
    public void setUp() {
        // Host.reset() gives a fresh application, and the activity reads this same store, so
        // values put before start() are the ones it shows.
        prefs = PrefsStore.getInstance(Host.reset());
    }

    private static SelectActionActivity start(String type) {
        // setup() drives the activity through create, start and resume, so its radio buttons are
        // already set when the test reads them.
        return Robolectric.buildActivity(SelectActionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectActionActivity.class).putExtra("type", type)).setup().get();
    }

    private static boolean checked(SelectActionActivity activity, int row) {
        // Each row's RadioButton is expected as its second child.
        return ((RadioButton) ((LinearLayout) activity.findViewById(row)).getChildAt(1)).isChecked();
    }

    private static void assertOnlyChecked(SelectActionActivity activity, int code) {
        // Passes only when exactly one row, the one at index code, is checked.
        for (int i = 0; i < ROWS.length; i++) assertEquals(i == code, checked(activity, ROWS[i]));
    }

    @Test
    public void gestureTypeNamesTitleAndKeyAndATapStoresTheRowsAction() {
        String[] types = {"single_click", "double_click", "long_click", "swipe_left", "swipe_right"};
        String[] keys = {"PREFS_FLOAT_BUTTON_CLICK", "PREFS_FLOAT_BUTTON_DOUBLE_CLICK", "PREFS_FLOAT_BUTTON_LONG_CLICK",
                "PREFS_FLOAT_BUTTON_SWIPE_TO_LEFT", "PREFS_FLOAT_BUTTON_SWIPE_TO_RIGHT"};
        String[] titles = {"Single tap", "Double tap", "Long press", "Swipe to left", "Swipe to right"};
        for (int i = 0; i < types.length; i++) {
            // Each type gets a different stored value (1 to 5), so reading the wrong key would
            // check the wrong row.
            prefs.put(keys[i], i + 1);
            SelectActionActivity activity = start(types[i]);
            assertEquals(keys[i], activity.prefsKey);
            assertEquals(titles[i], activity.getSupportActionBar().getTitle().toString());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.ln_open_menu).getVisibility());
            assertOnlyChecked(activity, i + 1);
        }

        prefs.put("PREFS_FLOAT_BUTTON_CLICK", 2);
        SelectActionActivity activity = start("single_click");
        // ln_rotate is at index 12, so the tap must store 12 and move the check there.
        activity.findViewById(R.id.ln_rotate).performClick();
        assertOnlyChecked(activity, 12);
        assertEquals(12, (int) prefs.get("PREFS_FLOAT_BUTTON_CLICK", Integer.class));
        activity.findViewById(R.id.ln_no_action).performClick();
        assertOnlyChecked(activity, 0);
        assertEquals(0, (int) prefs.get("PREFS_FLOAT_BUTTON_CLICK", Integer.class));

        // The Up item is reported as handled and ends the activity.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTileKeyIsItsOwnPreferenceAndHidesTheOpenMenuRow() {
        prefs.put("PREFS_MENU_3_ACTION", 7);
        // A type that is not a gesture name is used as the preference key itself.
        SelectActionActivity activity = start("PREFS_MENU_3_ACTION");
        assertEquals(View.GONE, activity.findViewById(R.id.ln_open_menu).getVisibility());
        assertOnlyChecked(activity, 7);
        activity.findViewById(R.id.ln_wifi).performClick();
        // ln_wifi is row 9, so 9 is stored; a tile pick, unlike the Up item, leaves the activity
        // open.
        assertEquals(9, (int) prefs.get("PREFS_MENU_3_ACTION", Integer.class));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void startingWithoutATypeIsRefused() {
        // Without the "type" extra, setup fails with a NullPointerException.
        assertThrows(NullPointerException.class, () -> Robolectric.buildActivity(SelectActionActivity.class).setup());
    }
}
