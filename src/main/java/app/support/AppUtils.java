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
     * Only the RGB bytes of color are used. Opacity comes from alpha (0 to 255), and radius rounds
     * both corner axes.
     */
    public static Bitmap createRoundedBitmap(int width, int height, int alpha, int color, int radius) {
        Bitmap bitmapCreate = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        float f = radius;
        Path path = new Path();
        path.addRoundRect(new RectF(0.0f, 0.0f, width, height), f, f, Path.Direction.CW);
        int i3 = (color >> 16) & 255;
        int i4 = (color >> 8) & 255;
        int i5 = color & 255;
        Paint p = new Paint();
        p.setColor(Color.rgb(i3, i4, i5));
        p.setAlpha(alpha);
        Canvas c = new Canvas(bitmapCreate);
        c.drawPath(path, p);
        return bitmapCreate;
    }

    // Rings alternate between the color and its inverse
    public static Bitmap createRadialGlow(int size, int alpha, int color) {
        int i2 = (color >> 16) & 255;
        int i3 = (color >> 8) & 255;
        int i4 = color & 255;
        // Inverse colour per channel. For example, red 51 becomes 204.
        int i6 = 255 - i2;
        int i7 = 255 - i3;
        int i8 = 255 - i4;
        Bitmap bitmapCreate = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapCreate);
        // size >> 1 is both the centre and the radius. Size 100 gives centre (50, 50) and radius
        // 50.
        float f = size >> 1;
        Paint p = new Paint();
        // Repeated stop positions give hard ring edges. The colour is solid to 55%, then the
        // inverse at half alpha to 75% and 70% alpha to 95%. Alpha 200 gives 100 and 140.
        p.setShader(new RadialGradient(f, f, f, new int[]{
                Color.argb(alpha, i2, i3, i4), Color.argb(alpha, i2, i3, i4),
                Color.argb((alpha * 5) / 10, i6, i7, i8), Color.argb((alpha * 5) / 10, i6, i7, i8),
                Color.argb((alpha * 7) / 10, i6, i7, i8), Color.argb((alpha * 7) / 10, i6, i7, i8),
                Color.argb(alpha, i6, i7, i8), Color.argb(alpha, i2, i3, i4)
        }, new float[]{0.0f, 0.55f, 0.55f, 0.75f, 0.75f, 0.95f, 0.95f, 1.0f}, Shader.TileMode.MIRROR));
        canvas.drawCircle(f, f, f, p);
        return bitmapCreate;
    }

    /**
     * Eight fixed colours are spread evenly from left to right.
     */
    public static Drawable createRainbowGradient() {
        return new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
                Color.BLACK, Color.BLUE, Color.GREEN, Color.CYAN, Color.MAGENTA, Color.RED, Color.YELLOW, Color.WHITE
        });
    }

    public static Bitmap createRadialFade(int size, int color) {
        int i2 = (color >> 16) & 255;
        int i3 = (color >> 8) & 255;
        int i4 = color & 255;
        int i5 = 255 - i2;
        int i6 = 255 - i3;
        int i7 = 255 - i4;
        Bitmap bitmapCreate = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapCreate);
        float f = size >> 1;
        Paint p = new Paint();
        // The centre is transparent to 50%, then the opaque inverse to 60%. It blends to the
        // colour by 70%, stays solid to 90%, and returns to the inverse at the rim.
        p.setShader(new RadialGradient(f, f, f, new int[]{
                Color.argb(0, i2, i3, i4), Color.argb(0, i2, i3, i4),
                Color.argb(255, i5, i6, i7), Color.argb(255, i5, i6, i7),
                Color.argb(255, i2, i3, i4), Color.argb(255, i2, i3, i4),
                Color.argb(255, i5, i6, i7)
        }, new float[]{0.0f, 0.5f, 0.5f, 0.6f, 0.7f, 0.9f, 1.0f}, Shader.TileMode.MIRROR));
        canvas.drawCircle(f, f, f, p);
        return bitmapCreate;
    }


    public static Bitmap getViewBitmap(View view) {
        // A view not yet laid out has height 0 and yields null.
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
                // Restores the caller's cache setting.
                view.setDrawingCacheEnabled(isEnable);
            }
            return bitmap;
        }
    }

    /**
     * Looks for "package/canonical class name" case-insensitively in the colon-separated list of
     * enabled services.
     */
    public static boolean isAccessibilityServiceEnabled(Context c) {
        String s = c.getPackageName() + "/" + AccessService.class.getCanonicalName();
        boolean accessibilityEnabled = false;
        int settingValue = 0;
        try {
            // A missing setting leaves settingValue at 0, so the result is false.
            settingValue = Settings.Secure.getInt(c.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        TextUtils.SimpleStringSplitter simpleSplitter = new TextUtils.SimpleStringSplitter(':');
        if (settingValue == 1) {
            String string = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            // A null service list also yields false.
            if (string != null) {
                simpleSplitter.setString(string);
                while (simpleSplitter.hasNext()) {
                    if (simpleSplitter.next().equalsIgnoreCase(s)) {
                        accessibilityEnabled = true;
                        break;
                    }
                }
            }
        }
        return accessibilityEnabled;
    }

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
                // Matches the fully qualified class name only, not the package.
                if (service.getName().equals(it.next().service.getClassName())) {
                    return found;
                }
            } else {
                found = false;
                return found;
            }
        }
    }

    public static boolean isWifiEnabled(Context context) {
        boolean isWifiOn;
        try {
            // Any failure, including a missing WifiManager, is logged and reported as Wi-Fi off.
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            isWifiOn = manager.isWifiEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            isWifiOn = false;
        }
        return isWifiOn;
    }

}
