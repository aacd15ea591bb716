/*
 * Static helpers that draw bitmaps and drawables, and that read system state through a Context.
 * The bitmap makers take a packed 0xRRGGBB color, unpack its channels with shifts and masks, and
 * paint one shape into a new ARGB_8888 bitmap that the caller then owns. The glow and fade
 * variants pair each color with its inverse and build hard-edged rings from repeated gradient
 * stops. The state checks turn missing settings, services or managers into false rather than
 * throwing.
 */
package app.support;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import java.util.Iterator;
import java.util.List;

import torretec.trieu.assistant.AccessService;

public final class AppUtils {
    /**
     * Fills a width by height bitmap with one rounded rectangle; pixels outside the rounded
     * corners stay transparent. The color's own top byte is ignored and alpha, 0 to 255, sets the
     * opacity.
     */
    public static Bitmap createRoundedBitmap(int width, int height, int alpha, int color, int radius) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Path path = new Path();
        path.addRoundRect(new RectF(0.0f, 0.0f, width, height), radius, radius, Path.Direction.CW);
        // Example: color 0x3366CC gives red 51, green 102 and blue 204, with any alpha byte masked
        // away.
        int red = (color >> 16) & 255;
        int green = (color >> 8) & 255;
        int blue = color & 255;
        Paint p = new Paint();
        p.setColor(Color.rgb(red, green, blue));
        // Must come after setColor, because Color.rgb carries full opacity and setColor would
        // replace an alpha set earlier.
        p.setAlpha(alpha);
        Canvas c = new Canvas(bitmap);
        c.drawPath(path, p);
        return bitmap;
    }

    // Rings alternate between the color and its inverse
    public static Bitmap createRadialGlow(int size, int alpha, int color) {
        // Each inverse channel is 255 minus the channel, so 0x3366CC inverts to 204, 153 and 51.
        int red = (color >> 16) & 255;
        int green = (color >> 8) & 255;
        int blue = color & 255;
        int inverseRed = 255 - red;
        int inverseGreen = 255 - green;
        int inverseBlue = 255 - blue;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Shifting halves the size with rounding down, so size 101 gives center and radius 50 and
        // the circle stops one pixel short of the right and bottom edges.
        float half = size >> 1;
        Paint p = new Paint();
        // Repeated positions make hard edges: the color fills up to 55% of the radius, then
        // inverse bands at half alpha to 75% and at 70% alpha to 95%, then a blend from inverse to
        // color at the rim. With alpha 200 the two bands use 100 and 140.
        p.setShader(new RadialGradient(half, half, half, new int[]{
                Color.argb(alpha, red, green, blue), Color.argb(alpha, red, green, blue),
                Color.argb((alpha * 5) / 10, inverseRed, inverseGreen, inverseBlue), Color.argb((alpha * 5) / 10, inverseRed, inverseGreen, inverseBlue),
                Color.argb((alpha * 7) / 10, inverseRed, inverseGreen, inverseBlue), Color.argb((alpha * 7) / 10, inverseRed, inverseGreen, inverseBlue),
                Color.argb(alpha, inverseRed, inverseGreen, inverseBlue), Color.argb(alpha, red, green, blue)
        }, new float[]{0.0f, 0.55f, 0.55f, 0.75f, 0.75f, 0.95f, 0.95f, 1.0f}, Shader.TileMode.MIRROR));
        canvas.drawCircle(half, half, half, p);
        return bitmap;
    }

    /**
     * Colors are spread evenly from left to right because no positions are given; the drawable has
     * no size of its own and stretches to the bounds it is given.
     */
    public static Drawable createRainbowGradient() {
        return new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
                Color.BLACK, Color.BLUE, Color.GREEN, Color.CYAN, Color.MAGENTA, Color.RED, Color.YELLOW, Color.WHITE
        });
    }

    /**
     * The center out to half the radius is fully transparent, then comes a sharp ring of opaque
     * inverse to 60%, a blend to the color by 70%, solid color to 90%, and a blend back to inverse
     * at the rim.
     */
    public static Bitmap createRadialFade(int size, int color) {
        int red = (color >> 16) & 255;
        int green = (color >> 8) & 255;
        int blue = color & 255;
        int inverseRed = 255 - red;
        int inverseGreen = 255 - green;
        int inverseBlue = 255 - blue;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float half = size >> 1;
        Paint p = new Paint();
        p.setShader(new RadialGradient(half, half, half, new int[]{
                Color.argb(0, red, green, blue), Color.argb(0, red, green, blue),
                Color.argb(255, inverseRed, inverseGreen, inverseBlue), Color.argb(255, inverseRed, inverseGreen, inverseBlue),
                Color.argb(255, red, green, blue), Color.argb(255, red, green, blue),
                Color.argb(255, inverseRed, inverseGreen, inverseBlue)
        }, new float[]{0.0f, 0.5f, 0.5f, 0.6f, 0.7f, 0.9f, 1.0f}, Shader.TileMode.MIRROR));
        canvas.drawCircle(half, half, half, p);
        return bitmap;
    }


    /**
     * Returns null for a view of zero height or when no cache can be built. A cache that already
     * exists is returned as is, shared with the view; otherwise caching is switched on only long
     * enough to take a copy, and the view's earlier flag is put back.
     */
    public static Bitmap getViewBitmap(View view) {
        if (view.getHeight() == 0) {
            return null;
        } else {
            Bitmap bitmap = view.getDrawingCache();
            if (bitmap == null) {
                boolean isEnable = view.isDrawingCacheEnabled();
                view.setDrawingCacheEnabled(true);
                bitmap = view.getDrawingCache();
                if (bitmap != null)
                    bitmap = bitmap.copy(bitmap.getConfig(), true);
                view.setDrawingCacheEnabled(isEnable);
            }
            return bitmap;
        }
    }

    /**
     * True only when accessibility is switched on globally and "package/canonical class name" of
     * AccessService appears in the colon-separated list of enabled services, compared ignoring
     * case. A missing setting leaves settingValue at 0, so the answer is false.
     */
    public static boolean isAccessibilityServiceEnabled(Context c) {
        String serviceId = c.getPackageName() + "/" + AccessService.class.getCanonicalName();
        boolean accessibilityEnabled = false;
        int settingValue = 0;
        try {
            settingValue = Settings.Secure.getInt(c.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        TextUtils.SimpleStringSplitter simpleSplitter = new TextUtils.SimpleStringSplitter(':');
        if (settingValue == 1) {
            String enabledServices = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (enabledServices != null) {
                simpleSplitter.setString(enabledServices);
                while (simpleSplitter.hasNext()) {
                    if (simpleSplitter.next().equalsIgnoreCase(serviceId)) {
                        accessibilityEnabled = true;
                        break;
                    }
                }
            }
        }
        return accessibilityEnabled;
    }

    /**
     * Compares the service's fully qualified class name with each running entry; returns false
     * when the ActivityManager is unavailable or no entry matches.
     */
    public static boolean isServiceRunning(Context c, Class<?> service) {
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;
        // On newer Android versions this reports only the caller's own services.
        // Integer.MAX_VALUE places no practical limit on the list length.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        Iterator<ActivityManager.RunningServiceInfo> it = services.iterator();
        while (true) {
            boolean found = true;
            if (it.hasNext()) {
                if (service.getName().equals(it.next().service.getClassName())) {
                    return found;
                }
            } else {
                found = false;
                return found;
            }
        }
    }

    /**
     * Any exception, including a null manager, is logged and reported as Wi-Fi off.
     */
    public static boolean isWifiEnabled(Context context) {
        boolean isWifiOn;
        try {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            isWifiOn = manager.isWifiEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            isWifiOn = false;
        }
        return isWifiOn;
    }

}
