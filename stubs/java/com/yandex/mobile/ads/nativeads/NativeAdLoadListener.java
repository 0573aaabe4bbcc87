// Stand-in for Yandex Mobile Ads' NativeAdLoadListener: receives the outcome of one native ad load,
// which off-device is always the failure.
package com.yandex.mobile.ads.nativeads;

import com.yandex.mobile.ads.common.AdRequestError;

public interface NativeAdLoadListener {
    void onAdLoaded(NativeAd nativeAd);

    void onAdFailedToLoad(AdRequestError error);
}
