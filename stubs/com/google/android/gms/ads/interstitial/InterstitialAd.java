// Stand-in for Play services' ads SDK, which is not served here: a full-screen ad that loads at
// once for any ad unit and, when shown, reports that it was shown and then dismissed.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

import adbase.AdLoadError;
import torretec.trieu.assistant.AdLoadCallback;

public final class InterstitialAd {
    private FullScreenContentCallback showCallback;

    public static void load(Context context, final String adUnitId, AdRequest request, final AdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(adUnitId)) {
                    callback.onAdFailedToLoad(new AdLoadError("No ad unit id"));
                } else {
                    callback.onAdLoaded(new InterstitialAd());
                }
            }
        });
    }

    public void setShowCallback(FullScreenContentCallback callback) {
        showCallback = callback;
    }

    public void show(Activity activity) {
        if (showCallback == null) return;
        showCallback.onAdShowedFullScreenContent();
        showCallback.onAdDismissedFullScreenContent();
    }
}
