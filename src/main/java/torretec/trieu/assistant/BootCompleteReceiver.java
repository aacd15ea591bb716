/*
 * After the device boots, starts TouchService if the floating-button preference is on and the
 * service is not already running. The check and the start run after a 200 ms delay.
 */
package torretec.trieu.assistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import app.support.AppUtils;
import app.support.PrefsStore;

public class BootCompleteReceiver extends BroadcastReceiver {

    public Context context;
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // If get returns null here, unboxing it in the next check throws NullPointerException.
            Boolean isOnFB = PrefsStore.getInstance(this.context).get("PREFS_FLOAT_BUTTON", Boolean.class);
            if(isOnFB) {
                // new Handler() binds to the calling thread's looper, which for a manifest
                // receiver is the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!AppUtils.isServiceRunning(BootCompleteReceiver.this.context, TouchService.class))
                            BootCompleteReceiver.this.context.startService(new Intent(BootCompleteReceiver.this.context, TouchService.class));
                    }
                }, 200);
            }
        }
    }

}
