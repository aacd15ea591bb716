/*
 * Locks the screen through the static AccessService instance on API 28 and later, shows a long
 * toast on older releases, and does nothing when no instance is set.
 */
package torretec.trieu.assistant;

import android.accessibilityservice.AccessibilityService;
import android.os.Build;
import android.widget.Toast;

public final class LockScreenTask implements Runnable {

	@Override
	public void run() {
		AccessibilityService acs1 = AccessService.instance;
		if (acs1 == null) return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			acs1.performGlobalAction(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN);
		else
			Toast.makeText(acs1.getApplicationContext(), "This function is not support in this time", Toast.LENGTH_LONG).show();
	}

}
