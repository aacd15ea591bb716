/*
 * Robolectric tests for MenuActivity, the screen that edits the menu settings stored under the
 * PREFS_MENU_ and PREFS_ITEM_ keys, and for ColorImageView. Each test starts from a fresh
 * application whose PrefsStore is seeded in setUp. It then drives the activity's own views
 * directly: buttons, the opacity seek bar and the colour bars' touch listeners. Afterwards it
 * checks both the values written back to PrefsStore and what the preview shows, meaning tile
 * visibility, labels, text colours and the pixels of the background bitmap. Native graphics mode
 * renders real bitmaps, so the pixel reads return drawn colours.
 */
package torretec.trieu.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.support.AppUtils;
import app.support.PrefsStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuActivityTest {
    private PrefsStore prefs;

    @Before
    public void setUp() {
        // Seeds three tiles, opacity 128 of 255, a blue menu and a red item colour; colours are
        // stored as plain RGB with no alpha byte.
        prefs = PrefsStore.getInstance(Host.reset());
        prefs.put("PREFS_MENU_NUMBER", 3);
        prefs.put("PREFS_MENU_OPACITY", 128);
        prefs.put("PREFS_MENU_COLOR", 0x0000FF);
        prefs.put("PREFS_ITEM_COLOR", 0xFF0000);
        // Menu i gets action i + 2, so tile 1 maps to 3 and tile 5 to 7; tile 4 is then set to 0,
        // which the preview labels "Select action".
        for (int i = 1; i <= 9; i++) prefs.put("PREFS_MENU_" + i + "_ACTION", i + 2);
        prefs.put("PREFS_MENU_4_ACTION", 0);
    }

    /**
     * Reads the label from the tile's second child, which these tests treat as its TextView.
     */
    private static String label(LinearLayout tile) {
        return ((TextView) tile.getChildAt(1)).getText().toString();
    }

    /**
     * The menu background is a bitmap drawable, so its width and pixels can be read directly.
     */
    private static Bitmap background(MenuActivity activity) {
        return ((BitmapDrawable) activity.floatLayout.getBackground()).getBitmap();
    }

    /**
     * Sends a single ACTION_DOWN at x, halfway down the bar, and fails unless the listener
     * consumes it; no MOVE or UP follows, so the pick must happen on the down event.
     */
    private static void touch(View.OnTouchListener listener, View bar, float x) {
        long now = SystemClock.uptimeMillis();
        assertTrue(listener.onTouch(bar, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0)));
    }

    @Test
    public void previewFollowsTheStoredMenuAndTheCountStepsBetweenTwoAndNine() {
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
        MenuActivity activity = controller.get();
        assertEquals("3", activity.numberText.getText().toString());
        assertEquals(128, activity.opacitySeekBar.getProgress());
        // Three tiles: 1, 4 and 5 of the three-by-three grid.
        LinearLayout[] tiles = {activity.menuButton1, activity.menuButton2, activity.menuButton3, activity.menuButton4,
                activity.menuButton5, activity.menuButton6, activity.menuButton7, activity.menuButton8, activity.menuButton9};
        // With a count of 3 only indexes 0, 3 and 4 are visible; the rest are GONE, so they take
        // no space in the grid.
        for (int i = 0; i < 9; i++) assertEquals(i == 0 || i == 3 || i == 4 ? View.VISIBLE : View.GONE, tiles[i].getVisibility());
        assertEquals("Back", label(activity.menuButton1));
        assertEquals("Select action", label(activity.menuButton4));
        assertEquals("Lock screen", label(activity.menuButton5));
        // Tile text uses the stored item colour 0xFF0000 with full alpha, which equals Color.RED.
        assertEquals(Color.RED, ((TextView) activity.menuButton5.getChildAt(1)).getCurrentTextColor());
        Bitmap bg = background(activity);
        // Two columns give 2 items plus 6 margins; nine tiles below give 3 items plus 8, so each
        // column adds one item and two margins.
        assertEquals(2 * activity.itemSize + 6 * activity.itemMargin, bg.getWidth());
        // The centre pixel joins the stored opacity as alpha with the stored RGB: alpha 128 over
        // 0x0000FF.
        assertEquals(Color.argb(128, 0, 0, 255), bg.getPixel(bg.getWidth() / 2, bg.getHeight() / 2));

        activity.findViewById(R.id.bt_increase).performClick();
        assertEquals(4, (int) prefs.get("PREFS_MENU_NUMBER", Integer.class));
        assertEquals(View.VISIBLE, activity.menuButton2.getVisibility());
        // From 4, five more clicks reach 9, the top of the range.
        for (int i = 0; i < 5; i++) activity.findViewById(R.id.bt_increase).performClick();
        assertEquals("9", activity.numberText.getText().toString());
        assertEquals(View.VISIBLE, activity.menuButton3.getVisibility());
        assertEquals(3 * activity.itemSize + 8 * activity.itemMargin, background(activity).getWidth());
        // Nine decreases from 9 would reach 0, but the count stops at 2 and that floor is what
        // gets stored.
        for (int i = 0; i < 9; i++) activity.findViewById(R.id.bt_decrease).performClick();
        assertEquals("2", activity.numberText.getText().toString());
        assertEquals(2, (int) prefs.get("PREFS_MENU_NUMBER", Integer.class));
        assertEquals(View.GONE, activity.menuButton4.getVisibility());

        // setProgress fires the seek bar's listener as a drag would, which stores the value and
        // redraws the background.
        activity.opacitySeekBar.setProgress(40);
        assertEquals(40, (int) prefs.get("PREFS_MENU_OPACITY", Integer.class));
        bg = background(activity);
        // Shifting the ARGB pixel right by 24 leaves only its alpha byte.
        assertEquals(40, bg.getPixel(bg.getWidth() / 2, bg.getHeight() / 2) >>> 24);

        // A tile opens the action screen for its own key; the preview shows the choice on return.
        activity.menuButton2.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectActionActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("PREFS_MENU_2_ACTION", intent.getStringExtra("type"));
        // Writing the action while paused and then resuming checks that resume reloads the labels;
        // action 10 shows as "Bluetooth".
        controller.pause();
        prefs.put("PREFS_MENU_2_ACTION", 10);
        controller.resume();
        assertEquals("Bluetooth", label(activity.menuButton2));
    }

    @Test
    public void colourBarsStoreTheBackgroundAndItemColours() {
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // Runs pending main-thread work so the bars have their laid-out sizes and the pointers
        // their start positions before they are read.
        ShadowLooper.idleMainLooper();
        View bgBar = activity.bgColorView;
        int y = bgBar.getHeight() / 2;
        Bitmap bar = AppUtils.getViewBitmap(bgBar);
        // The pointer starts on the stored blue, or on the nearest colour of the bar.
        int nearest = Integer.MAX_VALUE;
        // Scans the middle row for the smallest difference between 0x0000FF and each pixel's RGB
        // with alpha masked off; the difference is taken on whole packed ints, not per channel.
        for (int i = 0; i < bgBar.getWidth(); i++) nearest = Math.min(nearest, Math.abs(0x0000FF - (bar.getPixel(i, y) & 0xFFFFFF)));
        // The pointer's column must hold a colour at that same smallest difference, which is 0 if
        // the bar contains exact blue.
        assertEquals(nearest, Math.abs(0x0000FF - (bar.getPixel((int) activity.bgColorPointer.getX(), y) & 0xFFFFFF)));

        touch(activity.bgColorTouchListener, bgBar, 10);
        int colour = bar.getPixel(10, y) & 0xFFFFFF;
        assertEquals(colour, (int) prefs.get("PREFS_MENU_COLOR", Integer.class));
        ButtonActivityTest.assertPointerOver(activity.bgColorPointer, bgBar, 10);
        Bitmap bg = background(activity);
        int pixel = bg.getPixel(bg.getWidth() / 2, bg.getHeight() / 2);
        // Picking a colour changes RGB only; alpha stays at the seeded 128, and each channel may
        // drift by up to 2 through blending.
        assertEquals(128, Color.alpha(pixel));
        assertEquals(Color.red(colour), Color.red(pixel), 2);
        assertEquals(Color.green(colour), Color.green(pixel), 2);
        assertEquals(Color.blue(colour), Color.blue(pixel), 2);

        View itemBar = activity.itemColorView;
        // width - 1 is the rightmost pixel a touch can pick.
        touch(activity.itemColorTouchListener, itemBar, itemBar.getWidth() - 1);
        colour = AppUtils.getViewBitmap(itemBar).getPixel(itemBar.getWidth() - 1, y) & 0xFFFFFF;
        assertEquals(colour, (int) prefs.get("PREFS_ITEM_COLOR", Integer.class));
        ButtonActivityTest.assertPointerOver(activity.itemColorPointer, itemBar, itemBar.getWidth() - 1);
        // Item labels are drawn fully opaque, so the stored RGB gains alpha 0xFF.
        assertEquals(colour | 0xFF000000, ((TextView) activity.menuButton1.getChildAt(1)).getCurrentTextColor());
    }

    @Test
    public void colorImageViewClipsItsImageToAPill() {
        // A 100 by 20 pill has end circles of radius 10 centred at (10, 10) and (90, 10).
        ColorImageView view = new ColorImageView(RuntimeEnvironment.getApplication(), null);
        view.setImageDrawable(new android.graphics.drawable.ColorDrawable(Color.RED));
        view.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 20);
        Bitmap bitmap = Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(50, 10));
        assertEquals(Color.RED, bitmap.getPixel(1, 10));
        assertEquals(Color.RED, bitmap.getPixel(98, 10));
        // (1, 1) lies about 12.7 from (10, 10) and (98, 18) about 11.3 from (90, 10), both beyond
        // radius 10, so they stay transparent.
        assertEquals(0, bitmap.getPixel(1, 1) >>> 24);
        assertEquals(0, bitmap.getPixel(98, 18) >>> 24);
        // (10, 1) is 9 above (10, 10), inside the radius, so the straight top edge keeps the
        // image.
        assertEquals(Color.RED, bitmap.getPixel(10, 1));
    }
}
