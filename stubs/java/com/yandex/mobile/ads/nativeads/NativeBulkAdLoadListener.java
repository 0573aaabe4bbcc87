// Stand-in for Yandex Mobile Ads' NativeBulkAdLoadListener: receives the outcome of a bulk native
// ad load, which off-device is always the failure.
package com.yandex.mobile.ads.nativeads;

import com.yandex.mobile.ads.common.AdRequestError;

import java.util.List;

public interface NativeBulkAdLoadListener {
    void onAdsLoaded(List<NativeAd> nativeAds);

    void onAdsFailedToLoad(AdRequestError error);
}
