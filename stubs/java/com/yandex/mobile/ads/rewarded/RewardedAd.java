// Stand-in for Yandex Mobile Ads' RewardedAd: a loaded rewarded ad. No instance is ever made, since
// every rewarded ad load fails with no-fill off-device.
package com.yandex.mobile.ads.rewarded;

import android.app.Activity;

public interface RewardedAd {
    void setAdEventListener(RewardedAdEventListener listener);

    void show(Activity activity);
}
