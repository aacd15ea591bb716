/*
 * Hands an InterstitialAdRunnable for the same activity to runOnUiThread, so the interstitial load
 * always starts on the UI thread.
 */
package app.support;

import java.util.Objects;

import torretec.trieu.assistant.MainActivity;

public final class AdReloadRunnable implements Runnable {
    public final MainActivity activity;

    public AdReloadRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Objects.requireNonNull(activity);
        activity.runOnUiThread(new InterstitialAdRunnable(activity));
    }
}
