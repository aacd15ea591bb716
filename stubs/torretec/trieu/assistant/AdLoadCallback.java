// Stand-in for Play services' ads SDK, which is not served here: the ad load callback, in the
// app's package where its code names it.
package torretec.trieu.assistant;

import adbase.AdLoadError;

public abstract class AdLoadCallback {
    public void onAdLoaded(Object ad) {
    }

    public void onAdFailedToLoad(AdLoadError error) {
    }
}
