// Stand-in for Play services' ads SDK, which is not served here: its start, which reports the SDK
// ready at once.
package sdk;

import android.content.Context;

import callbacks.InitCallback;

public final class AdSdk {
    public static void initialize(Context context, InitCallback callback) {
        callback.onAppInit();
    }
}
