package torretec.trieu.assistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.support.PrefsStore;

/** The host's part for the tests: a fresh start of the app's statics, and what the system grants or runs. */
public final class Host {
    /** Resets the app's statics that outlive a test and gives this test's application. */
    public static Application reset() {
        PrefsStore.instance = null;
        AccessService.instance = null;
        AppOpenManager.isShowingAd = false;
        return RuntimeEnvironment.getApplication();
    }

    /** Turns accessibility on with this app's AccessService enabled, as the settings screen does. */
    public static void grantAccessibility(Context app) {
        Settings.Secure.putInt(app.getContentResolver(), "accessibility_enabled", 1);
        Settings.Secure.putString(app.getContentResolver(), "enabled_accessibility_services",
                app.getPackageName() + "/" + AccessService.class.getName());
    }

    /** Lists the given services as running. */
    public static void running(Context app, Class<?>... services) {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, service);
            list.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }
}
