/*
 * Accessibility service that publishes its connected instance in a static field. When the service
 * is destroyed or interrupted, it stops TouchService if that service is found running. Events are
 * only logged; the service does not act on them.
 */
package torretec.trieu.assistant;

import android.accessibilityservice.AccessibilityService;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

public class AccessService extends AccessibilityService {
    private static final String TAG = "ATC/AccessService";
    /**
     * Assigned in onServiceConnected, so it stays null until the service has connected at least
     * once.
     */
    public static AccessService instance;

    /**
     * Matches running services by class name. Returns false when the ActivityManager is
     * unavailable or no entry matches; Integer.MAX_VALUE asks for the whole list.
     */
    public boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        Log.d(TAG, "onAccessibilityEvent: event= " + accessibilityEvent);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        // The running check means stopService is only called while TouchService is active.
        if (isServiceRunning(getApplicationContext(), TouchService.class))
            stopService(new Intent(getApplicationContext(), TouchService.class));
        super.onDestroy();
    }

    @Override
    public void onInterrupt() {
        Log.d(TAG, "onInterrupt: ");
        if (isServiceRunning(getApplicationContext(), TouchService.class))
            stopService(new Intent(getApplicationContext(), TouchService.class));
    }

    @Override
    @SuppressLint({"InvalidWakeLockTag"})
    public void onServiceConnected() {
        super.onServiceConnected();
        Log.d(TAG, "onServiceConnected: ");
        instance = this;
    }
}
