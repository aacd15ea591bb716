/*
 * Exercises AppUtils' bitmap builders, view snapshot, accessibility check, running-service check
 * and Wi-Fi check under Robolectric. Each test starts from Host.reset, which clears the app's
 * stored singletons and returns the test application. Pixel checks go through assertPixel, because
 * native graphics store colours premultiplied and rounding shifts them slightly.
 */
package app.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

import torretec.trieu.assistant.AccessService;
import torretec.trieu.assistant.Host;
import torretec.trieu.assistant.TouchService;

/**
 * Native graphics mode makes the bitmaps below really drawn, so getPixel reads rendered colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppUtilsTest {
    private Application app;

    @Before
    public void setUp() {
        app = Host.reset();
    }

    /** Compares a pixel with the expected colour, allowing for premultiplied rounding. */
    private static void assertPixel(int alpha, int rgb, int pixel) {
        assertEquals(alpha, Color.alpha(pixel), 1);
        // A fully transparent pixel carries no colour, so only its alpha is compared.
        if (alpha == 0) return;
        assertEquals(Color.red(rgb), Color.red(pixel), 3);
        assertEquals(Color.green(rgb), Color.green(pixel), 3);
        assertEquals(Color.blue(rgb), Color.blue(pixel), 3);
    }

    @Test
    public void imagesHaveTheirSizesColoursAndAlpha() {
        // The colour's own alpha byte is ignored: only its RGB bytes count.
        Bitmap rounded = AppUtils.createRoundedBitmap(100, 50, 128, 0x00336699, 20);
        assertEquals(100, rounded.getWidth());
        assertEquals(50, rounded.getHeight());
        assertPixel(128, 0x336699, rounded.getPixel(50, 25));
        // With corner radius 20, the top-left arc is centred at (20,20), and (1,1) lies about 26.9
        // px from it, outside the shape. (98,48) is just as far from the bottom-right arc centre
        // at (80,30).
        assertPixel(0, 0, rounded.getPixel(1, 1));
        assertPixel(0, 0, rounded.getPixel(98, 48));

        // Solid to 55%, then the inverse at half alpha to 75% and at 70% alpha to 95%.
        Bitmap glow = AppUtils.createRadialGlow(200, 200, 0xFF336699);
        assertEquals(200, glow.getWidth());
        // The radius is half the 200 px width, and x = 150 is 50% of it, inside the solid band.
        // The test expects alpha 200 here although the colour passes 0xFF.
        assertPixel(200, 0x336699, glow.getPixel(100, 100));
        assertPixel(200, 0x336699, glow.getPixel(100 + 50, 100));
        // x = 165 is 65% of the 100 px radius. 0xCC9966 is the RGB complement of 0x336699 (0x33 +
        // 0xCC = 0xFF in each byte), here at half of 200.
        assertPixel(100, 0xCC9966, glow.getPixel(100 + 65, 100));
        assertPixel(140, 0xCC9966, glow.getPixel(100 + 85, 100));
        // (2,2) is about 138.6 px from the centre, beyond the radius, so it stays transparent.
        assertPixel(0, 0, glow.getPixel(2, 2));

        // Transparent centre, the opaque inverse, then the opaque colour.
        Bitmap fade = AppUtils.createRadialFade(200, 0x336699);
        assertPixel(0, 0, fade.getPixel(100, 100));
        // 55% and 80% of the radius fall in the inverse band and the colour band.
        assertPixel(255, 0xCC9966, fade.getPixel(100 + 55, 100));
        assertPixel(255, 0x336699, fade.getPixel(100 + 80, 100));
        assertPixel(0, 0, fade.getPixel(2, 2));

        // The cast throws if the drawable is not a GradientDrawable.
        GradientDrawable rainbow = (GradientDrawable) AppUtils.createRainbowGradient();
        assertArrayEquals(new int[]{Color.BLACK, Color.BLUE, Color.GREEN, Color.CYAN, Color.MAGENTA, Color.RED, Color.YELLOW, Color.WHITE},
                rainbow.getColors());
        assertEquals(GradientDrawable.Orientation.LEFT_RIGHT, rainbow.getOrientation());
    }

    @Test
    public void viewBitmapNeedsALaidOutView() {
        View view = new View(app);
        view.setBackgroundColor(Color.RED);
        // A view that has not been laid out is 0 by 0, and getViewBitmap gives null for it.
        assertNull(AppUtils.getViewBitmap(view));
        view.layout(0, 0, 30, 20);
        Bitmap bitmap = AppUtils.getViewBitmap(view);
        assertEquals(30, bitmap.getWidth());
        assertEquals(Color.RED, bitmap.getPixel(15, 10));
        // The snapshot must leave the view's drawing cache switched off afterwards.
        assertFalse(view.isDrawingCacheEnabled());
    }

    @Test
    public void accessibilityCheckNeedsTheSwitchAndThisAppsServiceInTheList() {
        assertFalse(AppUtils.isAccessibilityServiceEnabled(app));
        // The entry is upper-cased and placed after another one, so the check must ignore case and
        // scan the whole colon-separated list.
        String ours = (app.getPackageName() + "/" + AccessService.class.getName()).toUpperCase();
        Settings.Secure.putString(app.getContentResolver(), "enabled_accessibility_services", "other.app/other.Service:" + ours);
        Settings.Secure.putInt(app.getContentResolver(), "accessibility_enabled", 0);
        assertFalse(AppUtils.isAccessibilityServiceEnabled(app));
        Settings.Secure.putInt(app.getContentResolver(), "accessibility_enabled", 1);
        assertTrue(AppUtils.isAccessibilityServiceEnabled(app));
        Settings.Secure.putString(app.getContentResolver(), "enabled_accessibility_services", "other.app/other.Service");
        assertFalse(AppUtils.isAccessibilityServiceEnabled(app));
    }

    @Test
    public void serviceAndWifiChecks() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        // A different package with the same class name counts as running, so the match is by class
        // name alone.
        info.service = new ComponentName("another.package", TouchService.class.getName());
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        assertTrue(AppUtils.isServiceRunning(app, TouchService.class));
        assertFalse(AppUtils.isServiceRunning(app, AccessService.class));

        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        assertTrue(AppUtils.isWifiEnabled(app));
        // Its application context returns null for every system service, and isWifiEnabled must
        // then answer false instead of throwing.
        Context noWifi = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return new ContextWrapper(app) {
                    @Override
                    public Object getSystemService(String name) {
                        return null;
                    }
                };
            }
        };
        assertFalse(AppUtils.isWifiEnabled(noWifi));
    }
}
