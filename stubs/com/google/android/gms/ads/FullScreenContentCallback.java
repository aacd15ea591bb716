// Stand-in for Play services' ads SDK, which is not served here: the full-screen ad callback, told
// when an ad is dismissed, fails to show or is shown.
package com.google.android.gms.ads;

import adbase.AdShowError;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdShowError error) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
