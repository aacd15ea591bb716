/*
 * Checks ButtonActivity's size and opacity bars, its colour bar and the preview image of the
 * floating button. setUp stores size 50, opacity 200 and green before each activity is built. Each
 * change is expected to be saved in PrefsStore, redrawn in imageTemp and announced by one
 * "updateButton" broadcast, which updates counts.
 */
package torretec.trieu.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import app.support.AppUtils;
import app.support.PrefsStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ButtonActivityTest {
    private Application app;
    private PrefsStore prefs;

    @Before
    public void setUp() {
        app = Host.reset();
        prefs = PrefsStore.getInstance(app);
        prefs.put("PREFS_FLOAT_BUTTON_SIZE", 50);
        prefs.put("PREFS_FLOAT_BUTTON_OPACITY", 200);
        prefs.put("PREFS_FLOAT_BUTTON_COLOR", 0x00FF00);
    }

    private static Bitmap preview(ButtonActivity activity) {
        return ((BitmapDrawable) activity.imageTemp.getDrawable()).getBitmap();
    }

    private int updates() {
        int count = 0;
        for (android.content.Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Counts every such broadcast the application has sent, so callers compare counts
            // taken before and after an action.
            if ("updateButton".equals(intent.getAction())) count++;
        }
        return count;
    }

    @Test
    public void barsStoreTheButtonAndRedrawItsPreview() {
        ButtonActivity activity = Robolectric.buildActivity(ButtonActivity.class).setup().get();
        // mdpi: 40 px to 80 px.
        assertEquals(40, activity.minSize);
        assertEquals(40, activity.sizeSeekBar.getMax());
        // The bar's progress is the size minus minSize: 50 - 40 = 10, with a maximum of 80 - 40 =
        // 40.
        assertEquals(10, activity.sizeSeekBar.getProgress());
        assertEquals(200, activity.opacitySeekBar.getProgress());
        assertEquals(50, preview(activity).getWidth());
        // >>> 24 takes the alpha byte without sign extension, so 200 reads as 200.
        assertEquals(200, Bitmap.createScaledBitmap(preview(activity), 50, 50, false).getPixel(25, 25) >>> 24);

        int sent = updates();
        // Progress 30 means a size of 40 + 30 = 70 px.
        activity.sizeSeekBar.setProgress(30);
        assertEquals(70, (int) prefs.get("PREFS_FLOAT_BUTTON_SIZE", Integer.class));
        assertEquals(70, preview(activity).getWidth());
        // Opacity progress is stored as the alpha itself, so the centre of the 70 px preview reads
        // 90.
        activity.opacitySeekBar.setProgress(90);
        assertEquals(90, (int) prefs.get("PREFS_FLOAT_BUTTON_OPACITY", Integer.class));
        assertEquals(90, preview(activity).getPixel(35, 35) >>> 24);
        // One broadcast for each bar change.
        assertEquals(sent + 2, updates());

        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theColourBarPicksTheColourUnderTheFingerAndThePointerStartsOnTheStoredOne() {
        ButtonActivity activity = Robolectric.buildActivity(ButtonActivity.class).setup().get();
        // Idling lets layout finish, so colorView has a width.
        ShadowLooper.idleMainLooper();
        int width = activity.colorView.getWidth();
        assertTrue(width > 0);
        Bitmap bar = AppUtils.getViewBitmap(activity.colorView);
        int y = activity.colorView.getHeight() / 2;
        // The pointer sits on the stored green, or on the nearest colour of the bar.
        int nearest = Integer.MAX_VALUE;
        // The distance is taken on the packed RGB values. The smallest one over the middle row is
        // what the pointer's pixel must match.
        for (int i = 0; i < width; i++) nearest = Math.min(nearest, Math.abs(0x00FF00 - (bar.getPixel(i, y) & 0xFFFFFF)));
        int x = (int) activity.colorPointer.getX();
        assertTrue(x > 0);
        assertEquals(nearest, Math.abs(0x00FF00 - (bar.getPixel(x, y) & 0xFFFFFF)));

        int sent = updates();
        touch(activity, MotionEvent.ACTION_DOWN, width / 4f);
        int picked = prefs.get("PREFS_FLOAT_BUTTON_COLOR", Integer.class);
        // The stored colour is the bar's pixel under the finger, with its alpha byte dropped.
        assertEquals(bar.getPixel(width / 4, y) & 0xFFFFFF, picked);
        assertEquals(width / 4f, activity.colorPointer.getX(), 0.5f);
        assertPointerOver(activity.colorPointer, activity.colorView, width / 4f);
        assertEquals(picked, preview(activity).getPixel(preview(activity).getWidth() / 2, preview(activity).getHeight() / 2) & 0xFFFFFF);
        assertEquals(sent + 1, updates());

        touch(activity, MotionEvent.ACTION_MOVE, width + 50f);
        // A move past the right edge is clamped to the last column, width - 1.
        assertEquals(width - 1, activity.colorPointer.getX(), 0.5f);
        assertPointerOver(activity.colorPointer, activity.colorView, width - 1);
        assertEquals(bar.getPixel(width - 1, y) & 0xFFFFFF, (int) prefs.get("PREFS_FLOAT_BUTTON_COLOR", Integer.class));
        assertFalse(prefs.get("PREFS_FLOAT_BUTTON_COLOR", Integer.class) == picked);
    }

    /** The pointer's centre, in its frame, lies over the colour at x of the bar, and the whole pointer inside the frame. */
    static void assertPointerOver(View pointer, View bar, float x) {
        // Two pixels of tolerance allow for the pointer's rounded position.
        assertEquals(bar.getLeft() + x, pointer.getX() + pointer.getWidth() / 2f, 2);
        assertTrue(pointer.getX() >= 0 && pointer.getX() + pointer.getWidth() <= ((View) pointer.getParent()).getWidth());
    }

    private static void touch(ButtonActivity activity, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Touches always land on the bar's vertical middle; only x varies.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, activity.colorView.getHeight() / 2f, 0);
        // The listener must consume every touch.
        assertTrue(activity.colorTouchListener.onTouch(activity.colorView, event));
    }
}
