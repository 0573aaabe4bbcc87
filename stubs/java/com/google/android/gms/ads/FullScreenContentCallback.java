// Stand-in for Google Mobile Ads' FullScreenContentCallback: full-screen ad events; none occur,
// since no ad ever shows.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
