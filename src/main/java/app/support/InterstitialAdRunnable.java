/*
 * Starts loading an interstitial ad with the ad unit from a string resource and a fresh request;
 * the result, loaded ad or failure, arrives later through the activity's adLoadCallback.
 */
package app.support;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import torretec.trieu.assistant.MainActivity;
import torretec.trieu.assistant.R;

public final class InterstitialAdRunnable implements Runnable {
    public final MainActivity activity;

    public InterstitialAdRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The context used for the resource lookup and the load is the activity's activity field.
        Context context = activity.activity;
        InterstitialAd.load(context, context.getString(R.string.ads_interstitial), new AdRequest.Builder().build(), activity.adLoadCallback);
    }
}
