// Stand-in for Google Mobile Ads' RewardedAdLoadCallback: receives the outcome of a rewarded ad
// load, which off-device is always the failure.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {
    public void onAdLoaded(RewardedAd ad) {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
