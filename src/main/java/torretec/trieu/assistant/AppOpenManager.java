/*
 * Loads one interstitial ad and shows it each time the process comes to the foreground, in the
 * activity most recently started or resumed. The ad is held in appOpenAd together with its load
 * time, and it counts as available for two hours. After a dismissal the slot is cleared and a new
 * ad is loaded. When nothing can be shown on start, a load is requested instead. isShowingAd is
 * static, so it is shared by all instances, and it blocks a second show while one is on screen.
 */
package torretec.trieu.assistant;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.util.Date;

import adbase.AdLoadError;
import adbase.AdShowError;

/**
 * Shows an app open ad when onStart runs, preloads the next one, and tracks the current activity
 * to show it in.
 */
public class AppOpenManager implements DefaultLifecycleObserver, Application.ActivityLifecycleCallbacks {

    private static final String TAG = "TOUCH/AppOpen";
    public InterstitialAd appOpenAd = null;
    public AdLoadCallback loadCallback;
    public final App app;
    /**
     * Set when the ad appears; cleared on dismissal or on a failed show.
     */
    public static boolean isShowingAd = false;

    /**
     * Wall-clock milliseconds of the last successful load, compared against the current time in
     * isAdAvailable.
     */
    public long loadTime = 0;
    /**
     * Set by the start and resume callbacks and cleared when any activity is destroyed, whichever
     * activity that is.
     */
    public Activity currentActivity;
    public FullScreenContentCallback fullScreenCallback;

    public AppOpenManager(App app) {
        this.fullScreenCallback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                Log.d(TAG, "Dismiss");
                // Clearing the slot first lets the availability check in loadAd pass, so a new ad
                // is fetched.
                AppOpenManager.this.appOpenAd = null;
                isShowingAd = false;
                loadAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdShowError adError) {
                Log.d(TAG, "Show error: " + adError.toString());
                // Only the flag is reset. The ad stays loaded, so the next onStart call may try it
                // again.
                isShowingAd = false;
            }

            @Override
            public void onAdShowedFullScreenContent() {
                Log.d(TAG, "Show");
                isShowingAd = true;
            }
        };

        this.loadCallback = new AdLoadCallback() {
            @Override
            public void onAdLoaded(Object o) {
                InterstitialAd ad = (InterstitialAd) o;
                Log.d(TAG, "Oke");

                // Recording the load time starts the two-hour window checked by isAdAvailable.
                AppOpenManager.this.appOpenAd = ad;
                AppOpenManager.this.loadTime = new Date().getTime();
            }

            @Override
            public void onAdFailedToLoad(AdLoadError loadAdError) {
                Log.d(TAG, "fail." + loadAdError.toString());
                AppOpenManager.this.appOpenAd = null;
            }
        };

        this.app = app;
        // Activity callbacks keep currentActivity set to the activity that show will use.
        app.registerActivityLifecycleCallbacks(this);
        // Registers this object as a lifecycle observer so onStart gets called.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        // Example: with nothing on screen, an ad loaded 30 minutes ago is shown; one loaded 3
        // hours ago is not, and this branch calls loadAd instead, which then fetches a new one.
        if(!isShowingAd && isAdAvailable()) {
            Log.d(TAG, "Will show");
            appOpenAd.setShowCallback(fullScreenCallback);
            appOpenAd.show(currentActivity);
        } else {
            Log.d(TAG, "Can not show");
            loadAd();
        }

        Log.d(TAG, "onStart");
    }

    public void loadAd() {
        // Do not load an ad while an unused one is still fresh.
        if (isAdAvailable()) {
            return;
        }

        // The result arrives in loadCallback, which stores the ad and its load time or clears the
        // slot.
        InterstitialAd.load(app, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(), loadCallback);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        currentActivity = null;
    }


    public boolean isAdAvailable() {
        // 2 * 3,600,000 ms is two hours. An ad loaded at time t is still available at t +
        // 7,199,999 ms and is no longer available at t + 7,200,000 ms.
        return appOpenAd != null && (new Date().getTime() - loadTime < 2 * 3600000L);
    }
}
