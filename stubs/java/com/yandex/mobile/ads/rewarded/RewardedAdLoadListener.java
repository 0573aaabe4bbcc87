// Stand-in for Yandex Mobile Ads' RewardedAdLoadListener: receives the outcome of a rewarded ad
// load, which off-device is always the failure.
package com.yandex.mobile.ads.rewarded;

import com.yandex.mobile.ads.common.AdRequestError;

public interface RewardedAdLoadListener {
    void onAdLoaded(RewardedAd rewardedAd);

    void onAdFailedToLoad(AdRequestError error);
}
