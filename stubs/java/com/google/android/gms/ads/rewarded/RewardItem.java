// Stand-in for Google Mobile Ads' RewardItem: the reward of a rewarded ad; none is ever earned.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
