/*
 * Application entry point that, on process creation, initializes the ad SDK and creates the
 * AppOpenManager, which registers itself for lifecycle callbacks.
 */
package torretec.trieu.assistant;

import android.app.Application;
import android.util.Log;

import app.support.AppInitializer;
import sdk.AdSdk;

public class App extends Application {
    public static final int initialState = 0;
    private static final String TAG = "TOUCH/App";

    @Override
    public final void onCreate() {
        super.onCreate();
        Log.d(TAG, "App create");
        AdSdk.initialize(this, AppInitializer.instance);
        new AppOpenManager(this);
    }
}
