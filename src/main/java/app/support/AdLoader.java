/*
 * Once app init fires, loads a banner request into the activity's adView and then calls
 * reloadAdAfter with 1000 ms. requireNonNull makes a missing activity fail at once with
 * NullPointerException.
 */
package app.support;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Objects;

import torretec.trieu.assistant.MainActivity;
import torretec.trieu.assistant.R;

import callbacks.InitCallback;

public final class AdLoader implements InitCallback {
    public final MainActivity activity;

    public AdLoader(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAppInit() {
        Objects.requireNonNull(activity);
        ((AdView) activity.findViewById(R.id.adView)).loadAd(new AdRequest.Builder().build());
        activity.reloadAdAfter(1000L);
    }
}
